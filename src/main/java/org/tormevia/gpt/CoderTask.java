package org.tormevia.gpt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tormevia.token.utils.Utils;

public class CoderTask implements Runnable {

    // static ----------------------------------------------------------------------------------------------------------

    // task format: "mfm-task <ClassA,ClassB> <task text>"
    public static void processTask(String task) throws Exception {
        if (Utils.isEmpty(task) || !task.startsWith("mfm-task")) return;

        // The limit of 3 keeps the task text whole: "mfm-task A,B fix the parser" gives the parts
        // "mfm-task", "A,B" and "fix the parser".
        String[] parts = task.split(" ", 3);
        if (parts.length < 3) return;

        // Class names are separated by commas only, because a space would end parts[1].
        String[] classNames = parts[1].split(",");
        Map<String, String> classNameToFilepath = new HashMap<String, String>();
        String taskText = task.substring(task.indexOf(parts[2]));

        for (String filepath : Utils.getFilesRecAbsolute(Gpt.SERVERS, "java")) {
            for (String className : classNames) {
                // Case-insensitive match of the class name and the file name; a later matching file
                // replaces an earlier match for the same class.
                if (className.equalsIgnoreCase(Utils.extractFilename(filepath))) {
                    classNameToFilepath.put(className, filepath);
                    break;
                }
            }
        }

        // A fresh list is built on each call, so the two extra rules below never leak into the
        // shared JAVA_CONTEXT.
        List<String> context = new ArrayList<String>();
        context.addAll(JAVA_CONTEXT);
        context.add("Исправь только указанные проблемы");
        context.add("Не меняй функциональность без необходимости");

        for (String className : classNames) {
            String filePath = classNameToFilepath.get(className);
            // When a class has no matching file, one new class is generated under a random name
            // and the loop stops, so later class names in the same task are not processed.
            if (!Utils.isNotEmpty(filePath)) {
                Utils.writeFile(Gpt.SERVERS + "src/ai/tormevia/generated/" + Utils.random() + ".java",
                     Gpt.gpt("Создай класс который решает задачу: "+taskText, context, null));
                break;
            }
            // Gpt.gpt throws on an empty answer, so a file is overwritten only when the model
            // returned text.
            Utils.writeFile(filePath,
                    Gpt.gpt("Выполни в этом классе следующую задачу: "+taskText, context, filePath));
        }
    }

    // variables -------------------------------------------------------------------------------------------------------

    public static final List<String> JAVA_CONTEXT = Utils.list(
        "пиши только на java 8",
        "не создавай переменные которые используются только в одном месте",
        "без комментариев кроме тех что начинаются с слова todo"
    );

    public static final List<String> JS_CONTEXT = Utils.list(
            "без точек с запятой в конце строк"
    );

    // public API ------------------------------------------------------------------------------------------------------

    @Override
    public void run() {
        for(String task : Utils.readFileLines(Gpt.MODULES+"mfm-root/todos.txt")) {
            try {
                // Each line is trimmed first because processTask requires the "mfm-task" prefix at
                // position zero.
                processTask(task.trim());
            } catch (Exception e) {
                // A failing task is printed and the loop moves on to the next line.
                e.printStackTrace();
            }
        }
    }

    public static void main(String[] args) {
        new CoderTask().run();
    }
}
