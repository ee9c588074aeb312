/*
 * Runs every file-rewriting pass in a fixed order; each pass works on the files as the earlier
 * passes left them, and the model cache is keyed by file contents.
 */
package org.tormevia.gpt;

public class Helper {

    // public API ------------------------------------------------------------------------------------------------------

    public static void main(String[] args) {
        new Security().run();
        new Refactor().run();

        new Translator().run();
        new Templator().run();

        new CoderTodo().run();
        new CoderTask().run();

        new DocsForUtils().run();
    }
}
