/*
 * Asks the model to fix gross errors in source files and overwrites each file with the answer.
 * Java files under Gpt.SERVERS get the shared Java rules plus removal of unused imports;
 * JavaScript files from the module directories get the JS rules only.
 */
package org.tormevia.gpt;

import java.util.ArrayList;
import java.util.List;

import org.tormevia.token.utils.Utils;

public class Refactor implements Runnable {

    static List<String> EXCEPTIONS = Utils.list("strings", "utils", "tests");

    static boolean isException(String filepath) {
        for(String exception : EXCEPTIONS) {
            // This is a substring match on "/" plus the name, so a path such as
            // ".../src/utils/A.java" is skipped, and so is any path segment that merely begins
            // with one of the names.
            if(filepath.contains("/"+exception)) return true;
        }
        return false;
    }

    public static void optimize(List<String> files, List<String> context) {
        for(String filepath: files) {
            try {
                if (isException(filepath)) continue;

                Utils.writeFile(filepath,
                        Gpt.gpt("Исправь грубые ошибки если они есть", context, filepath));
            } catch (Exception e) {
                // A failing file is printed and the remaining files are still processed.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void run() {
        List<String> context = new ArrayList<String>();
        context.addAll(CoderTask.JAVA_CONTEXT);
        context.add("убери импорты которые не используются");
        optimize(Utils.getFilesRecAbsolute(Gpt.SERVERS, "java"), context);
        // Directories come from Utils.getDirectories with the "mfm-" argument, and each is listed
        // for js files with Utils.getFilesAbsolute.
        for (String dir : Utils.getDirectories(Gpt.MODULES, "mfm-")) {
            optimize(Utils.getFilesAbsolute(Gpt.MODULES + dir, "js"), CoderTask.JS_CONTEXT);
        }
    }

    public static void main(String[] args) {
        new Refactor().run();
    }
}
