/*
 * Makes one model-driven repair attempt on a class whose tests fail. It collects the failures from
 * TestRunner and sends them with the test source to Gpt.gpt. It writes the reply over the class,
 * reruns the tests and restores the saved source if anything still fails.
 */
package org.tormevia.gpt.junit;

import java.util.Map;

import org.tormevia.gpt.Gpt;
import org.tormevia.token.utils.Utils;

public class JunitBugfixer {

    private static void fixOnce(String projectPath, String packageName, String className) throws Exception {
        String classPath = projectPath + "src/" + packageName.replace(".", "/") + "/" + className + ".java";
        // Read before any change so the file can be put back when the rewritten class still fails.
        String original = Utils.readFile(classPath);

        Map<String, String> errors = TestRunner.getMapClassToError(packageName + "." + className);
        // Passing tests end the attempt before any model call.
        if (errors.isEmpty()) return;

        StringBuilder prompt = new StringBuilder("Исправь ошибки:\n");
        for (String error : errors.values()) {
            prompt.append(error).append("\n");
        }
        prompt.append(Utils.readFile(projectPath + "test/" + packageName.replace(".", "/") + "/" + className + "Test.java"));

        String fixed = Gpt.gpt(prompt.toString(), Utils.list(), classPath);
        if (Utils.isNotEmpty(fixed)) {
            Utils.writeFile(classPath, fixed);

            Map<String, String> postErrors = TestRunner.getMapClassToError(packageName + "." + className);
            if (!postErrors.isEmpty()) {
                Utils.writeFile(classPath, original);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        fixOnce("C:/Users/user/Desktop/servers/", "com.metabrain.gdb", "BigArray");
    }
}
