/*
 * Sends prompts to a completions endpoint and runs shell commands. gpt joins the prompt, the rule
 * lines and an optional file's contents into one text. If an answer is already stored under the
 * hash of that text, it returns it; otherwise it posts the text, extracts the reply, records usage
 * charts and caches the result. The execute helpers start a process, merge its error output into
 * its standard output and return everything it printed.
 */
package org.tormevia.gpt;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import org.tormevia.charts.ChartBuilder;
import org.tormevia.token.utils.Request;
import org.tormevia.token.utils.Settings;
import org.tormevia.token.utils.Utils;

public class Gpt
{
    static public final String APP = "gpt";
    static public final String MODULES = "c:/wamp/www/node_modules/";
    static public final String SERVERS = MODULES+"java-exchange/";

    /**
     * Read from the gpt settings, with a built-in default.
     */
    static public final String GPT_HOST = Settings.get("gpt", "host", "http://localhost:1234");

    public static String gpt(String prompt, List<String> context, String filepath) throws Exception {
        List<String> lines = Utils.list();
        lines.add(prompt);
        lines.addAll(context);
        lines.add("Возвращай только итоговый файл, без markdown-блоков:");
        // Rule lines are joined with CRLF, while the file contents follow a single LF; a missing
        // file adds nothing.
        prompt = String.join("\r\n", lines) + (!Utils.fileExists(filepath) ? "" : "\n" + Utils.readFile(filepath));


        // The cache key covers the whole prompt including the file contents, so editing the file
        // or any rule produces a new entry.
        String answerFile = MODULES+"db-gpt/" + Utils.hash(prompt);
        String answer = Utils.readFile(answerFile);
        // Any cached text is returned without calling the model; only a null read falls through to
        // the request.
        if (answer != null) return answer;

        long startTime = Utils.currentTimeSec();
        // Temperature 0 keeps answers repeatable for the same prompt, which matches the
        // prompt-keyed cache.
        String result = Request.post(GPT_HOST+"/v1/completions", Request.map(
                "model", "openai/gpt-oss-20b",
                "prompt", prompt,
                "max_tokens", 16000,
                "temperature", 0
        ));
        try {
            LLMResponse response = Request.gson.fromJson(result, LLMResponse.class);
            if (response.choices.size() > 0) {
                answer = extractMessage(response.choices.get(0).text);
                // Converting to LF first and then to CRLF avoids doubled carriage returns:
                // "a\r\nb" becomes "a\nb" and then "a\r\nb".
                answer = answer.replace("\r\n", "\n");
                answer = answer.replace("\n", "\r\n");

                long finishTime = Utils.currentTimeSec();
                ChartBuilder chart = new ChartBuilder();
                chart.trackEventTotalByPeriod("gpt", "gpt_usage", "H");
                chart.trackTotal("gpt", "gpt_usage_total");
                // Records the elapsed seconds under a key built from a hash of the prompt and the
                // file path together.
                chart.trackEvent("gpt", "gpt_prompt_and_file/" + Utils.hash(prompt + filepath), (finishTime - startTime));
                chart.commit();
            }
        } catch (Exception e ) {
            e.printStackTrace();
        }

        // An empty answer throws here before the cache is written, so the same prompt is sent
        // again on the next call.
        if (Utils.isEmpty(answer)) throw new NullPointerException();
        Utils.writeFile(answerFile, answer);
        return answer;
    }

    private static String extractMessage(String text) {
        String lastTag = "<|message|>";
        // Keeps only what follows the last <|message|> marker, trimmed: "x<|message|>y<|message|>
        // z " gives "z"; with no marker the whole text is trimmed.
        int start = text.lastIndexOf(lastTag);
        if (start != -1) return text.substring(start + lastTag.length()).trim();
        return  text.trim();
    }

    public static String executeCommand(String workingDir, String command) throws IOException {
        // Runs through cmd.exe /c so shell syntax such as pipes works; the list overload passes
        // its arguments as they are.
        return execute(new ProcessBuilder("cmd.exe", "/c", command), workingDir);
    }

    public static String executeCommand(String workingDir, List<String> command) throws IOException {
        return execute(new ProcessBuilder(command), workingDir);
    }

    public static String executeCommand(String workingDir) throws IOException {
        return execute(new ProcessBuilder(), workingDir);
    }

    private static String execute(ProcessBuilder builder, String workingDir) throws IOException {
        if (workingDir != null && !workingDir.isEmpty())
            builder.directory(new File(workingDir));
        // Merging stderr into stdout lets one reader drain all the output, so the process cannot
        // block on a full error pipe.
        builder.redirectErrorStream(true);

        Process process = builder.start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        StringBuilder output = new StringBuilder();

        try (reader) {
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append("\n");
            }

            // waitFor comes after reading to end of stream, so the output is complete before the
            // method returns.
            process.waitFor();
        } catch (InterruptedException e) {
            // Restores the interrupt flag and appends an error note to the output read so far.
            Thread.currentThread().interrupt();
            output.append("Ошибка выполнения команды");
        }
        System.out.println(output);
        return output.toString();
    }

    /**
     * Shape that Gson fills from the completions reply; only the text of the first choice is used.
     */
    public class LLMResponse {
        public List<Choice> choices;

        public class Choice {
            public String text;
        }
    }
}
