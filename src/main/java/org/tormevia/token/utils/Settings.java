/*
 * Loads the file lazily on the first get into one map keyed "section.key", and answers every later
 * lookup from that map. The typed getters wrap get and return the given default for a missing key.
 */
package org.tormevia.token.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads settings.ini of the working folder: [section] headers and key=value lines.
 */
public class Settings {

    private static final String FILENAME = "settings.ini";

    private static Map<String, String> values;

    public static synchronized String get(String section, String key) {
        // A missing or unreadable file gives no lines, so every key reads as absent and callers
        // get their defaults; the map is never reloaded.
        if (values == null) {
            values = new HashMap<>();
            String currentSection = "";
            for (String line : Utils.readFileLines(FILENAME)) {
                line = line.trim();
                if (line.startsWith("[") && line.endsWith("]")) {
                    currentSection = line.substring(1, line.length() - 1).trim();
                } else if (line.contains("=") && !line.startsWith(";") && !line.startsWith("#")) {
                    int eq = line.indexOf('=');
                    values.put(currentSection + "." + line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
        }
        return values.get(section + "." + key);
    }

    public static String get(String section, String key, String defaultValue) {
        String value = get(section, key);
        return value == null ? defaultValue : value;
    }

    public static Integer getInteger(String section, String key, Integer defaultValue) {
        String value = get(section, key);
        // A present but non-numeric value throws NumberFormatException rather than falling back to
        // the default.
        return value == null ? defaultValue : Integer.valueOf(value);
    }

    public static Long getLong(String section, String key, Long defaultValue) {
        String value = get(section, key);
        return value == null ? defaultValue : Long.valueOf(value);
    }
}
