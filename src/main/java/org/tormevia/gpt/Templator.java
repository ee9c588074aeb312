/*
 * Gives the model the public static lines of a Utils source file as context, asks it to replace
 * repeated code in each Java file with those functions, and overwrites each file with the answer.
 */
package org.tormevia.gpt;

import java.util.ArrayList;
import java.util.List;

import org.tormevia.token.utils.Utils;

public class Templator implements Runnable {

    @Override
    public void run() {
        List<String> utils = Utils.readFileLines(Gpt.SERVERS+"src/net/tormevia/utils/Utils.java", "public static");
        for(String filePath: Utils.getFilesRecAbsolute(Gpt.SERVERS, "java")) {
            try {
                // Each file gets its own copy of the Utils lines as its rule list.
                List<String> context = new ArrayList<String>();
                context.addAll(utils);
                Utils.writeFile(filePath,
                     Gpt.gpt("Используй любые функции из Utils для замены повторяющегося кода."+
                              "Не меняй код если не заменяешь на функции из Utils.", context, filePath));
            } catch (Exception e) {
                // A failure on one file is printed and the loop continues with the next file.
                e.printStackTrace();
            }
        }
    }

    public static void main(String[] args) {
        new Templator().run();
    }
}
