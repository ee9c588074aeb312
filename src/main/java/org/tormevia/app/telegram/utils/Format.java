package org.tormevia.app.telegram.utils;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.tormevia.token.utils.Utils;

/**
 * Text for messages and templates. A null value gives an empty string.
 */
public class Format {

    private static final int AMOUNT_PRECISION = 4;
    private static final int SHORT_PART = 4;

    public static String formatAmount(Double amount, String domain) {
        return formatAmount(amount, domain, AMOUNT_PRECISION);
    }

    // e.g. 1234.5, "usdt", 2 -> "1,234.5 USDT"; a null or empty domain gives no suffix
    public static String formatAmount(Double amount, String domain, int precision) {
        if (amount == null) {
            return "";
        }

        String result = number(amount, "#,##0" + (precision > 0 ? "." + "#".repeat(precision) : ""));
        return Utils.isEmpty(domain) ? result : result + " " + formatDomain(domain);
    }

    // e.g. "$1,234.50", "$0.0012"
    public static String formatPrice(Double price) {
        return price == null ? "" : "$" + number(price, "#,##0.00##");
    }

    // a change in percent, e.g. "+1.23%", "-0.50%"
    public static String formatChange(Double change) {
        return change == null ? "" : String.format(Locale.US, "%+.2f%%", change);
    }

    public static String formatDomain(String domain) {
        return domain == null ? "" : domain.toUpperCase(Locale.ROOT);
    }

    // e.g. "12,345,678"
    public static String formatDifficulty(Long difficulty) {
        return difficulty == null ? "" : String.format(Locale.US, "%,d", difficulty);
    }

    public static String formatAddress(String address) {
        return address == null ? "" : address;
    }

    public static String formatAddressShort(String address) {
        return shorten(address);
    }

    public static String formatHashShort(String hash) {
        return shorten(hash);
    }

    /**
     * A duration in seconds as its two largest units, e.g. "2d 5h", "3m 10s". Units are not
     * translated, so language does not change the result.
     */
    public static String formatTime(long seconds, String language) {
        long s = Math.max(seconds, 0);
        long days = s / 86400;
        long hours = s % 86400 / 3600;
        long minutes = s % 3600 / 60;

        if (days > 0) {
            return days + "d " + hours + "h";
        } else if (hours > 0) {
            return hours + "h " + minutes + "m";
        } else if (minutes > 0) {
            return minutes + "m " + s % 60 + "s";
        } else {
            return s + "s";
        }
    }

    // the amount precision Send accepts
    public static double round(double value) {
        return Utils.round(value);
    }

    private static String number(double value, String pattern) {
        DecimalFormat format = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US));
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(value);
    }

    // first and last chars, e.g. "Vabc...wxyz"
    private static String shorten(String value) {
        if (value == null) {
            return "";
        }
        if (value.length() <= SHORT_PART * 2 + 3) {
            return value;
        }
        return value.substring(0, SHORT_PART) + "..." + value.substring(value.length() - SHORT_PART);
    }
}
