/*
 * Asks the model to add Javadoc to the Java files under Gpt.SERVERS that carry a version line,
 * skipping paths that contain "/utils" or "metagrain"; each such file is overwritten with the
 * answer, which is told to change only comments.
 */
package org.tormevia.gpt;

import java.util.List;

import org.tormevia.token.utils.Utils;

public class DocsForUtils implements Runnable {

    public static boolean isUtils(String filePath) {
        List<String> lines = Utils.readFileLines(filePath);
        for(String line : lines) {
            if(!line.trim().startsWith("*")) continue;
            String comment = line.trim().substring(1).trim().toLowerCase();
            if(comment.startsWith("version")) return true;
        }
        return false;
    }

    @Override
    public void run() {
        for(String filepath: Utils.getFilesRecAbsolute(Gpt.SERVERS, "java")) {
            if(filepath.contains("/utils") || filepath.contains("metagrain")) continue;
            if (isUtils(filepath)) {
                try {
                    Utils.writeFile(filepath,
                        Gpt.gpt("Сделай документацию класса и документацию для функций в стиле java doc",
                        Utils.list("не изменяй сам код только комментарии"), filepath));
                } catch (Exception e) {
                    // An error on one file is printed and the scan continues.
                    e.printStackTrace();
                }
            }
        }
    }

    public static void main(String[] args) {
        new DocsForUtils().run();
    }
}
