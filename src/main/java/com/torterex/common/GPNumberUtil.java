/*
 * Parses an int leniently and falls back to a default the caller gives.
 */
package com.torterex.common;

public final class GPNumberUtil {

    private GPNumberUtil() {
    }

    public static int tryParseInt(String text, int defaultValue) {
        if (text == null) return defaultValue;
        try {
            // Whitespace is trimmed first, so " 42 " gives 42, while "4x" or a number beyond int
            // range gives defaultValue.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
