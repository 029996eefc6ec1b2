package com.telteno.common.lang;

import java.nio.charset.StandardCharsets;

public final class IntegerUtils {

    private IntegerUtils() {
    }

    public static Integer asInteger(int value) {
        return Integer.valueOf(value);
    }

    public static int parseInt(String s) throws FNumberFormatException {
        try {
            // Trimmed so " 42 " parses; null reaches Integer.parseInt, which rejects it with
            // NumberFormatException.
            return Integer.parseInt(s == null ? null : s.trim());
        } catch (NumberFormatException e) {
            throw new FNumberFormatException("Invalid integer: '" + s + "'", e);
        }
    }

    /**
     * Parses the ASCII digits in buffer[beginIndex, endIndex).
     */
    public static int parseInt(byte[] buffer, int beginIndex, int endIndex, int radix) throws FNumberFormatException {
        try {
            // Not trimmed, unlike the String overload. A range past the buffer or a negative
            // length throws IndexOutOfBoundsException, reported here as a format error.
            return Integer.parseInt(new String(buffer, beginIndex, endIndex - beginIndex, StandardCharsets.US_ASCII), radix);
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            throw new FNumberFormatException("Invalid integer at " + beginIndex + "-" + endIndex, e);
        }
    }

    public static int parseIntIfValid(String s, int defaultValue) {
        try {
            return parseInt(s);
        } catch (FNumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Returns the parsed value if it is greater than zero, otherwise the default value.
     */
    public static int parsePositiveIntIfValid(String s, int defaultValue) {
        // "7" gives 7; "0", "-3" and "x" give the default. The default itself is not checked.
        int value = parseIntIfValid(s, defaultValue);
        return value > 0 ? value : defaultValue;
    }

    public static boolean isValidInt(String s) {
        try {
            parseInt(s);
            return true;
        } catch (FNumberFormatException e) {
            return false;
        }
    }
}
