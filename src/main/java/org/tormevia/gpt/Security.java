/*
 * Sends every Java file under Gpt.SERVERS to the model with an instruction to place comments
 * before lines that cause security problems, and overwrites each file with the answer.
 */
package org.tormevia.gpt;

import java.util.List;

import org.tormevia.token.utils.Utils;

public class Security implements Runnable {

    // public API ------------------------------------------------------------------------------------------------------

    @Override
    public void run() {
        checkSecurity(Utils.getFilesRecAbsolute(Gpt.SERVERS, "java"));
    }

    /**
     * Files are processed in list order with the empty CONTEXT rule list; a failure on one file is
     * printed and the rest continue.
     */
    public void checkSecurity(List<String> files) {
        for(String file: files) {
            try {
                Utils.writeFile(file,
                    Gpt.gpt("Поставь комментарии перед строками которые создают проблему безопасности", CONTEXT, file));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // variables -------------------------------------------------------------------------------------------------------

    public final List<String> CONTEXT = Utils.list();

    public static void main(String[] args) {
        new Security().run();
    }
}
