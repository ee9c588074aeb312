package org.tormevia.gpt;

import java.util.List;

import org.tormevia.token.utils.Utils;

public class CoderTodo implements Runnable {

    @Override
    public void run() {
        for(String filePath: Utils.getFilesRecAbsolute(Gpt.SERVERS, "java")) {
            List<String> lines = Utils.readFileLines(filePath);
            String className = Utils.extractFilename(filePath);
            for(String line : lines) {
                // Only lines whose trimmed text begins with // count; block comments are ignored.
                if(!line.trim().startsWith("//")) continue;
                String comment = line.trim().substring(2).trim().toLowerCase();
                if(comment.startsWith("todo")) {
                    try {
                        CoderTask.processTask("mfm-task " + className+" комментарии которые начинаются с todo это задачи которые нужно выполнить");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public static void main(String[] args) {
        new CoderTodo().run();
    }
}
