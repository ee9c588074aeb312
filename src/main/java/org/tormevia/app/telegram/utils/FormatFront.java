package org.tormevia.app.telegram.utils;

/**
 * Formatting named as on the front end; all of it is done by Format.
 */
public class FormatFront {

    public static String formatDomain(String domain) {
        return Format.formatDomain(domain);
    }

    public static String formatChange(Double change) {
        return Format.formatChange(change);
    }

    public static String formatPrice(Double price) {
        return Format.formatPrice(price);
    }

    // seconds passed, e.g. "3h 20m"
    public static String formatTimeDiff(long seconds, String language) {
        return Format.formatTime(seconds, language);
    }

    public static double round(double value) {
        return Format.round(value);
    }
}
