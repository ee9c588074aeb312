/*
 * Classifies a User-Agent string by lowercasing it, running keyword checks for browser, OS and
 * device, and using regex lookups for the two version numbers. Results are returned in a map under
 * the five key constants. Every detector returns an empty string when nothing matches, except
 * detectDevice, which falls back to "desktop". Name and version are found independently, so they
 * can come from different browsers.
 */
package org.tormevia.servers.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserAgentParser {

    public static final String BROWSER = "browser";
    public static final String BROWSER_VERSION = "browser_version";
    public static final String OS = "os";
    public static final String OS_VERSION = "os_version";
    public static final String DEVICE = "device";

    /**
     * Tried in order and the first match wins, e.g. a string holding both "chrome/120.0" and
     * "safari/537.36" gives version "120.0".
     */
    private static final Pattern[] BROWSER_PATTERNS = {
            Pattern.compile("chrome/([0-9]+\\.[0-9]+)"),
            Pattern.compile("firefox/([0-9]+\\.[0-9]+)"),
            Pattern.compile("safari/([0-9]+\\.[0-9]+)"),
            Pattern.compile("msie ([0-9]+\\.[0-9]+)"),
            Pattern.compile("edge/([0-9]+\\.[0-9]+)")
    };

    private static final Pattern[] OS_PATTERNS = {
            Pattern.compile("windows nt ([0-9]+\\.[0-9]+)"),
            Pattern.compile("mac os x ([0-9_]+)"),
            Pattern.compile("linux"),
            Pattern.compile("android ([0-9.]+)"),
            Pattern.compile("iphone os ([0-9_]+)")
    };

    public static Map<String, String> parse(String userAgent) {
        Map<String, String> result = new HashMap<>();

        // A null agent throws NullPointerException here.
        String ua = userAgent.toLowerCase();

        result.put(BROWSER, detectBrowser(ua));
        result.put(BROWSER_VERSION, detectBrowserVersion(ua));
        result.put(OS, detectOS(ua));
        result.put(OS_VERSION, detectOSVersion(ua));
        result.put(DEVICE, detectDevice(ua));

        return result;
    }

    private static String detectBrowser(String ua) {
        // Order matters: any string containing "chrome" is reported as chrome before the edge
        // check is reached.
        if (ua.contains("chrome")) return "chrome";
        if (ua.contains("firefox")) return "firefox";
        if (ua.contains("safari") && !ua.contains("chrome")) return "safari";
        if (ua.contains("msie") || ua.contains("trident")) return "ie";
        if (ua.contains("edge")) return "edge";
        return "";
    }

    private static String detectBrowserVersion(String ua) {
        for (Pattern pattern : BROWSER_PATTERNS) {
            Matcher matcher = pattern.matcher(ua);
            if (matcher.find()) {
                return matcher.group(1);
            }
        }
        return "";
    }

    private static String detectOS(String ua) {
        if (ua.contains("windows")) return "windows";
        // phones name "linux" and "like mac os x" too, so they go first
        if (ua.contains("android")) return "android";
        if (ua.contains("iphone") || ua.contains("ipad")) return "ios";
        if (ua.contains("mac")) return "macos";
        if (ua.contains("linux")) return "linux";
        return "";
    }

    private static String detectOSVersion(String ua) {
        for (Pattern pattern : OS_PATTERNS) {
            Matcher matcher = pattern.matcher(ua);
            if (matcher.find()) {
                if (matcher.groupCount() > 0) {
                    String version = matcher.group(1);
                    // Keeps only the first two characters, e.g. "10_15_7" gives "10" and "6.1"
                    // gives "6.". The linux pattern has no group, so its match is skipped and
                    // later patterns still run.
                    return version.length() >= 2 ? version.substring(0, 2) : version;
                }
            }
        }
        return "";
    }

    private static String detectDevice(String ua) {
        // Checked in order, so an iPhone string that contains "mobile" reports "mobile" rather
        // than "iphone".
        if (ua.contains("mobile")) return "mobile";
        if (ua.contains("tablet")) return "tablet";
        if (ua.contains("iphone")) return "iphone";
        if (ua.contains("ipad")) return "ipad";
        if (ua.contains("android")) return "android";
        return "desktop";
    }
}
