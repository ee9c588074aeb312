/*
 * Compiles the project under SERVERS, runs its JUnit tests through the console launcher and turns
 * the printed failures into a map from class name to failure lines. getErrors and
 * getMapClassToError share one sequence: compile, compileTests, launch, getClassToErrorMap. They
 * differ only in selecting a package or one test class. Every command runs through
 * Gpt.executeCommand with SERVERS as working directory, so the relative out/ and lib/ classpath
 * entries resolve there.
 */
package org.tormevia.gpt.junit;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.tormevia.gpt.Gpt;
import org.tormevia.token.utils.Utils;

/**
 * Запуск тестов.
 */
public class TestRunner {


    // Путь к папке с исходниками и тестами проекта
    public static final String SERVERS = "C:\\Users\\user\\Desktop\\servers";

    /**
     * Разбирает вывод консоли и возвращает мапу className -> объединённые строки с описанием ошибок в формате:
     * "testMethodName => <сообщение>".
     **/
    public static Map<String, String> getClassToErrorMap(String consoleOutput) {
        // LinkedHashMap keeps classes in the order their first failure appears in the output.
        Map<String, List<String>> errors = new LinkedHashMap<>();
        // Регулярка: "JUnit ...:Class:testMethod()", перевод строки, затем сообщение ошибки после "=> "
        Pattern pattern = Pattern.compile("JUnit [^:]+:(\\w+):(\\w+)\\(\\)\\n(?:.*?=> )(.+?)(?:\\n|$)", Pattern.DOTALL);
        Matcher matcher = pattern.matcher(consoleOutput);

        // With DOTALL the lazy parts may cross lines: for "JUnit Jupiter:FooTest:testAdd()"
        // followed by a line ending "=> expected 2", group 1 is FooTest, group 2 testAdd and group
        // 3 "expected 2", cut at the next newline.
        while (matcher.find()) {
            String className = matcher.group(1);
            String testName = matcher.group(2);
            String errorMsg = matcher.group(3).trim();

            errors.computeIfAbsent(className, k -> new ArrayList<>())
                    .add(testName + " => " + errorMsg);
        }

        // Each class's failure lines are joined with newlines into one string per class.
        Map<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> entry : errors.entrySet()) {
            result.put(entry.getKey(), String.join("\n", entry.getValue()));
        }
        return result;
    }


    // Компилируем исходный код проекта
    public static void compile() throws IOException {
        List<String> cmd = Utils.list(
                "javac",
                "-cp",
                "out/production/servers;lib/*;lib_dev/*",
                "-d",
                "out/production/servers");
        // Every .java file found under SERVERS goes onto a single javac command line.
        cmd.addAll(Utils.getFiles(SERVERS, "java"));
        Gpt.executeCommand(SERVERS, cmd);
    }

    /**
     * Must run after compile, because the tests are built against out/production/servers and
     * written to out/test/servers.
     */
    public static void compileTests() throws IOException {
        File testDir = new File(SERVERS, "test");
        List<String> cmd = Utils.list(
                "javac",
                "-cp",
                "out/production/servers;lib/*;lib_dev/*",
                "-d",
                "out/test/servers");
        cmd.addAll(Utils.getFiles(testDir.getAbsolutePath(), "java"));
        Gpt.executeCommand(SERVERS, cmd);
    }

    public static Map<String, String> getErrors(String packageName) throws IOException {
        // A null or empty package returns an empty map without compiling or running anything.
        if (packageName == null || packageName.isEmpty()) {
            return new LinkedHashMap<>();
        }

        // Компиляция проекта и тестов для актуальности out/
        compile();
        compileTests();

        String consoleOutput = Gpt.executeCommand(
                SERVERS,
                Utils.list(
                    "java",
                    "-cp",
                    "out/test/servers;out/production/servers;lib/*;lib_dev/*",
                    "org.junit.platform.console.ConsoleLauncher",
                    "execute",
                    "--select-package",
                    packageName));
        return getClassToErrorMap(consoleOutput);
    }


    /**
     * Запускает тесты для конкретного класса и возвращает мапу className -> error
     */
    public static Map<String, String> getMapClassToError(String className) throws IOException {
        // Компиляция проекта и тестов для актуальности out/
        compile();
        compileTests();

        // The launcher gets className plus "Test", so callers pass the class under test: com.a.Foo
        // selects com.a.FooTest.
        String consoleOutput = Gpt.executeCommand(
                SERVERS,
                Utils.list(
                    "java",
                    "-cp",
                    "out/test/servers;out/production/servers;lib/*;lib_dev/*",
                    "org.junit.platform.console.ConsoleLauncher",
                    "execute",
                    "--select-class",
                    className + "Test"));

        return getClassToErrorMap(consoleOutput);
    }

    public static void main(String[] args) throws IOException {
        System.out.println(TestRunner.getMapClassToError("com.metabrain.gdb.BigArray"));
    }
}
