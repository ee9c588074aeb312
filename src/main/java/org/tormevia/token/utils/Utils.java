/*
 * Provides shared static helpers: a pretty-printing Gson, SHA-256 hashing, four-place rounding,
 * comma lists, JSON and map conversions, file and folder access, and a simple ini reader and
 * writer. Most file readers turn an IOException into null or an empty result, while the write,
 * append, copy and delete helpers rethrow it as RuntimeException. updateFileIni rewrites a whole
 * file from readFileIni's map through writeFile.
 */
package org.tormevia.token.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Stream;

import org.tormevia.gpt.Translator;
import org.tormevia.servers.model.ContractException;

public class Utils {

    /**
     * Pretty printing shapes all JSON made here, including POST bodies sent through Request.
     */
    public static final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    public static void error(String message) {
        // Always throws; ContractException needs no throws clause, so it is unchecked.
        throw new ContractException(message);
    }

    /**
     * SHA-256 as 64 lower-case hex chars.
     */
    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            // %02x pads each byte and prints negative bytes unsigned: 0x0a gives "0a" and (byte)
            // -1 gives "ff".
            for (byte b : digest) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static double round(double value) {
        // BigDecimal.valueOf starts from the double's shortest decimal text, so 1.23455 rounds to
        // 1.2346; roundDown cuts toward zero, giving 1.2345, and -1.23459 becomes -1.2345.
        return BigDecimal.valueOf(value).setScale(4, RoundingMode.HALF_UP).doubleValue();
    }

    public static double roundDown(double value) {
        return BigDecimal.valueOf(value).setScale(4, RoundingMode.DOWN).doubleValue();
    }

    public static long random() {
        // The bound is exclusive, so results run from 0 to Long.MAX_VALUE - 1 and are never
        // negative.
        return ThreadLocalRandom.current().nextLong(Long.MAX_VALUE);
    }

    public static long currentTimeSec() {
        return System.currentTimeMillis() / 1000;
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean isValidChars(String value, String chars) {
        // An empty value has nothing to reject and returns true; a null value throws
        // NullPointerException.
        for (char c : value.toCharArray()) {
            if (chars.indexOf(c) < 0) return false;
        }
        return true;
    }

    @SafeVarargs
    public static <T> List<T> list(T... items) {
        // Copies into an ArrayList so the result can grow, unlike a bare Arrays.asList.
        return new ArrayList<>(Arrays.asList(items));
    }

    public static List<Object> objectList(Object... items) {
        // Passing the array on spreads its elements, so objectList(1, 2) gives [1, 2], not a list
        // that holds the array.
        return list(items);
    }

    /**
     * Toggles an item in a comma list.
     */
    public static String toggle(String commaList, String item) {
        // split drops trailing empty entries, so "a,b," gives [a, b]; entries are not trimmed, so
        // " b" does not match "b".
        List<String> items = isEmpty(commaList) ? new ArrayList<>() : list(commaList.split(","));
        // Only the first match is removed: toggle("a,b", "b") gives "a", and toggle("a", "b")
        // gives "a,b".
        if (!items.remove(item)) items.add(item);
        return String.join(",", items);
    }

    public static boolean contains(String commaList, String item) {
        // Matches whole entries only: contains("ab,c", "a") is false.
        return isNotEmpty(commaList) && Arrays.asList(commaList.split(",")).contains(item);
    }

    public static Map<String, Object> parseMap(String json) {
        Map<String, Object> map = gson.fromJson(json, new TypeToken<Map<String, Object>>() {}.getType());
        // Gson returns null for empty text, which becomes an empty map; numbers come back as
        // Double, so {"n":1} gives n=1.0.
        return map == null ? new HashMap<>() : map;
    }

    public static Map<String, Object> toMap(Object object) {
        // Round-trips through JSON, so fields Gson skips, such as transient ones, are lost, and
        // numbers turn into Double.
        return parseMap(gson.toJson(object));
    }

    public static Map<String, String> toStringMap(Map<String, Object> map) {
        Map<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            // Each value becomes its toString text, e.g. 1.0 becomes "1.0", while a null stays
            // null rather than the text "null".
            result.put(entry.getKey(), entry.getValue() == null ? null : "" + entry.getValue());
        }
        return result;
    }

    public static String getStackTrace(Exception e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    public static String extractUrlPath(String url) {
        // Cuts at the first '?': "a/b?x=1" gives "a/b".
        return url.contains("?") ? url.substring(0, url.indexOf('?')) : url;
    }

    // files -----------------------------------------------------------------------------------------------------------

    public static boolean fileExists(String path) {
        // A null path is reported as absent instead of throwing.
        return path != null && new File(path).exists();
    }

    public static String readFile(String path) {
        try {
            // Files.readString decodes UTF-8, and invalid bytes raise an IOException subtype, so a
            // missing, unreadable or non-UTF-8 file all give null.
            return Files.readString(new File(path).toPath());
        } catch (IOException e) {
            return null;
        }
    }

    public static List<String> readFileLines(String path) {
        try {
            // A missing or non-UTF-8 file gives an empty list rather than an exception.
            return Files.readAllLines(new File(path).toPath());
        } catch (IOException e) {
            return new ArrayList<>();
        }
    }

    public static List<String> readFileLines(String path, String contains) {
        List<String> result = new ArrayList<>();
        for (String line : readFileLines(path)) {
            // A line is kept when it holds the text anywhere, matched case-sensitively.
            if (line.contains(contains)) result.add(line);
        }
        return result;
    }

    public static void writeFile(String path, String data) {
        try {
            File file = new File(path);
            // getParentFile is null for a bare name such as "a.txt", which is then written in the
            // working folder.
            if (file.getParentFile() != null) file.getParentFile().mkdirs();
            // Replaces any existing content, written as UTF-8.
            Files.writeString(file.toPath(), data);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static void appendFile(String path, String data) {
        try {
            File file = new File(path);
            if (file.getParentFile() != null) file.getParentFile().mkdirs();
            // CREATE with APPEND makes the file when it is missing and otherwise writes at its
            // end; no newline is added.
            Files.writeString(file.toPath(), data, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static void copyFile(String from, String to) {
        try {
            File target = new File(to);
            if (target.getParentFile() != null) target.getParentFile().mkdirs();
            // REPLACE_EXISTING overwrites the target; a missing source throws, wrapped in
            // RuntimeException.
            Files.copy(new File(from).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static void deleteDirRecursively(String dir) {
        File root = new File(dir);
        if (!root.exists()) return;
        try (Stream<java.nio.file.Path> paths = Files.walk(root.toPath())) {
            // Reverse path order puts children before their parents, so each directory is already
            // empty when its turn comes.
            paths.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Names of the files in dir with the extension.
     */
    public static List<String> getFiles(String dir, String ext) {
        List<String> result = new ArrayList<>();
        for (String path : getFilesAbsolute(dir, ext)) result.add(new File(path).getName());
        return result;
    }

    public static List<String> getFilesAbsolute(String dir, String ext) {
        List<String> result = new ArrayList<>();
        File[] files = new File(dir).listFiles();
        // listFiles gives null when dir is missing or not a directory, which yields an empty list.
        if (files == null) return result;
        Arrays.sort(files);
        for (File file : files) {
            // The dot is part of the test and case counts: ext "txt" matches "a.txt" but not
            // "a.TXT" or "atxt".
            if (file.isFile() && file.getName().endsWith("." + ext)) result.add(file.getAbsolutePath());
        }
        return result;
    }

    public static List<String> getFilesRecAbsolute(String dir, String ext) {
        List<String> result = getFilesAbsolute(dir, ext);
        // Prefix "" matches every subfolder, so the whole tree is walked, with a folder's own
        // files listed before its subfolders' files.
        for (String sub : getDirectories(dir, "")) {
            result.addAll(getFilesRecAbsolute(new File(dir, sub).getPath(), ext));
        }
        return result;
    }

    public static List<String> getDirectories(String dir, String prefix) {
        List<String> result = new ArrayList<>();
        File[] files = new File(dir).listFiles();
        if (files == null) return result;
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory() && file.getName().startsWith(prefix)) result.add(file.getName());
        }
        return result;
    }

    /**
     * "a/b/c.txt" gives "a/b/"; a bare name gives "".
     */
    public static String extractFilepath(String file) {
        int slash = Math.max(file.lastIndexOf('/'), file.lastIndexOf('\\'));
        // Both '/' and '\\' count, so "a\\b.txt" gives "a\\"; with neither, slash is -1 and the
        // substring is empty.
        return file.substring(0, slash + 1);
    }

    public static String extractFilename(String file) {
        String name = file.substring(extractFilepath(file).length());
        int dot = name.lastIndexOf('.');
        // Only the last dot splits, so "a/b.tar.gz" gives "b.tar"; a name with no dot is returned
        // whole.
        return dot < 0 ? name : name.substring(0, dot);
    }

    public static String extractExtension(String file) {
        String name = file.substring(extractFilepath(file).length());
        int dot = name.lastIndexOf('.');
        // Gives null, not "", when there is no dot; ".env" gives "env" and "a." gives "".
        return dot < 0 ? null : name.substring(dot + 1);
    }

    public static String getTranslationFilepath(String file, String languageCode) {
        return Translator.getTranslationFilepath(file, languageCode);
    }

    // ini files -------------------------------------------------------------------------------------------------------

    public static Map<String, String> readFileIni(String path) {
        return readFileIni(path, "", "=", null);
    }

    /**
     * Reads prefix + key + separator + value lines; the value loses its quote chars when given.
     */
    public static Map<String, String> readFileIni(String path, String prefix, String separator, Character quote) {
        Map<String, String> result = new LinkedHashMap<>();
        for (String line : readFileLines(path)) {
            line = line.trim();
            int at = line.indexOf(separator);
            // With prefix "" and separator "=", a line such as "# x=1" still counts, as key "# x".
            if (!line.startsWith(prefix) || at < 0) continue;
            String value = line.substring(at + separator.length()).trim();
            if (quote != null) {
                // A trailing ';' is dropped before the quotes, so name = "abc"; with quote '"'
                // gives abc.
                if (value.endsWith(";")) value = value.substring(0, value.length() - 1);
                if (value.length() >= 2 && value.charAt(0) == quote && value.charAt(value.length() - 1) == quote) {
                    value = value.substring(1, value.length() - 1);
                }
            }
            // The key is the trimmed text between prefix and separator; a repeated key takes the
            // later value but keeps its first place in the LinkedHashMap.
            result.put(line.substring(prefix.length(), at).trim(), value);
        }
        return result;
    }

    public static void updateFileIni(String path, String key, String value) {
        Map<String, String> values = readFileIni(path);
        // An existing key keeps its place, and a new key goes last.
        values.put(key, value);
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            sb.append(entry.getKey()).append("=").append(entry.getValue()).append("\n");
        }
        // The whole file is rewritten from the map, so blank lines, lines without '=' and spacing
        // around '=' are lost.
        writeFile(path, sb.toString());
    }
}
