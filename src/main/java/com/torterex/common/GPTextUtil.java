/*
 * String helpers used by the camera code: they strip quotes, join items, test a suffix without
 * regard to case, write a length-prefixed legacy parameter, URL-encode a value and format a
 * duration.
 */
package com.torterex.common;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Locale;

public final class GPTextUtil {

    public enum TimeFormat {
        ALWAYS_INCLUDE_MINUTES,
        ALWAYS_INCLUDE_HOURS
    }

    private GPTextUtil() {
    }

    /**
     * Strips one pair of surrounding double quotes, as WifiInfo.getSSID() adds them.
     */
    public static String unquote(String text) {
        // The two-character minimum keeps a lone quote character unchanged; "\"cam\"" becomes
        // "cam".
        if (text != null && text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")) {
            return text.substring(1, text.length() - 1);
        }
        return text;
    }

    public static String join(Collection<?> items, String separator) {
        StringBuilder builder = new StringBuilder();
        for (Object item : items) {
            // The separator is added only once the builder already holds text, so [a, b] with ", "
            // gives "a, b".
            if (builder.length() > 0) builder.append(separator);
            builder.append(item);
        }
        return builder.toString();
    }

    public static boolean endsWithIgnoreCase(String text, String suffix) {
        if (text == null || suffix == null || text.length() < suffix.length()) return false;
        // The length check keeps the start offset, text length minus suffix length, non-negative;
        // regionMatches with true then compares that tail to the suffix without regard to case.
        return text.regionMatches(true, text.length() - suffix.length(), suffix, 0, suffix.length());
    }

    /**
     * Legacy camera parameter: "%" and the length as two hex digits, then the value.
     */
    public static void appendLengthEncodedString(StringBuilder builder, String value) {
        // Example: "abc" gives "%03abc"; a length of 256 or more gives three or more hex digits.
        builder.append('%').append(String.format(Locale.ENGLISH, "%02x", value.length())).append(value);
    }

    public static String encodeValue(String value) {
        try {
            // URLEncoder writes spaces as "+", as form encoding does; replacing them gives "%20".
            // A literal "+" was already encoded as "%2B", so the replacement does not touch it.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * "m:ss" (or "h:mm:ss" once there are hours, or always with ALWAYS_INCLUDE_HOURS).
     */
    public static String getDurationString(long seconds, TimeFormat format) {
        // Example: 3725 seconds gives 1 hour, 2 minutes and 5 seconds, so "1:02:05"; 125 seconds
        // with ALWAYS_INCLUDE_MINUTES gives "02:05".
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;
        if (hours > 0 || format == TimeFormat.ALWAYS_INCLUDE_HOURS) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, secs);
    }
}
