/*
 * Sends each listed source file to Gpt.gpt once per target language and writes each reply to a
 * per-language file next to the source. run passes fixed file lists to translate. translate loops
 * file by file over LANGUAGES and names every output with getTranslationFilepath. The shared
 * CONTEXT list goes with every request, so n files cost n times the map size in model calls.
 */
package org.tormevia.gpt;

import java.util.List;
import java.util.Map;

import org.tormevia.token.utils.Request;
import org.tormevia.token.utils.Utils;

public class Translator implements Runnable {

    /**
     * Instruction to keep the same number of lines, so each translated file lines up line by line
     * with its source.
     */
    public final static List<String> CONTEXT = Utils.list("оставляй такое же количество строк");
    /**
     * Keys are language names appended to the "translate into" prompt, values are the two-letter
     * codes used as output file names; Russian is in the map too, so a ru file is written like any
     * other.
     */
    public final static Map<String, String> LANGUAGES = Request.stringMap("китайский", "zh",
            "хинди", "hi",
            "испанский", "es",
            "французский", "fr",
            "арабский", "ar",
            "бенгальский", "bn",
            "русский", "ru",
            "португальский", "pt",
            "индонезийский", "id",
            "урду", "ur",
            "немецкий", "de",
            "японский", "ja",
            "суахили", "sw",
            "маратхи", "mr",
            "телугу", "te",
            "турецкий", "tr",
            "тамильский", "ta",
            "вьетнамский", "vi",
            "корейский", "ko",
            "фарси", "fa",
            "итальянский", "it",
            "тайский", "th",
            "гуджарати", "gu",
            "каннада", "kn",
            "пенджаби", "pa",
            "малайский", "ms",
            "ория", "or",
            "бирманский", "my");

    public static void main(String[] args) {
        (new Translator()).run();
    }

    @Override
    public void run() {
        translate(Utils.list("c:/wamp/www/node_modules/mfm-landing/index.mustache"));
        translate(Utils.getFilesAbsolute("c:/wamp/www/node_modules/mfm-landing/profile", "mustache"));
        translate(Utils.getFilesAbsolute("c:/wamp/www/node_modules/mfm-landing/docs", "md"));
        translate(Utils.getFilesAbsolute("c:/wamp/www/node_modules/mfm-wallet/strings", "js"));
        translate(Utils.getFilesAbsolute("c:/wamp/www/node_modules/mfm-pigeon/strings", "js"));
        translate(Utils.getFilesAbsolute("c:/wamp/www/node_modules/java-exchange/message", "mustache"));
        translate(Utils.getFilesAbsolute("c:/wamp/www/node_modules/java-exchange/message", "js"));
        translate(Utils.list("c:/wamp/www/node_modules/mfm-pigeon/strings/str.js"));
    }

    public static void translate(List<String> files) {
        for (String file: files) {
            for (Map.Entry<String, String> entry: LANGUAGES.entrySet()) {
                // A failure for one file and language pair is printed and the loops go on, so one
                // bad reply stops neither the other languages nor the later files.
                try {
                    Utils.writeFile(getTranslationFilepath(file, entry.getValue()), Gpt.gpt("Переведи на " + entry.getKey(), CONTEXT, file));
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }
    }


    /**
     * Puts the outputs in a folder named after the source file: if the three helpers yield
     * "docs/", "intro" and "md", code "fr" gives "docs/intro/fr.md".
     */
    public static String getTranslationFilepath(String file, String languageCode) {
        String path = Utils.extractFilepath(file);
        String name = Utils.extractFilename(file);
        String ext = Utils.extractExtension(file);
        return path + name + "/" + languageCode + "." + ext;
    }
}
