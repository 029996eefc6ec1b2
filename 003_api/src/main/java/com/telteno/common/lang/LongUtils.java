package com.telteno.common.lang;

import java.nio.charset.StandardCharsets;

public final class LongUtils {

    private LongUtils() {
    }

    public static Long asLong(long value) {
        return Long.valueOf(value);
    }

    public static Long asLong(Number value) {
        // A Long is returned as is; other types are narrowed with longValue, so 2.9 becomes 2 and
        // null stays null.
        return value == null || value instanceof Long ? (Long) value : Long.valueOf(value.longValue());
    }

    public static long parseLong(String s) throws FNumberFormatException {
        return parseLong(s, 10);
    }

    public static long parseLong(String s, int radix) throws FNumberFormatException {
        try {
            // Trimmed first; null reaches Long.parseLong, which rejects it with
            // NumberFormatException.
            return Long.parseLong(s == null ? null : s.trim(), radix);
        } catch (NumberFormatException e) {
            throw new FNumberFormatException("Invalid long: '" + s + "'", e);
        }
    }

    /**
     * Parses s[beginIndex, endIndex) as a decimal number.
     */
    public static long parseLong(String s, int beginIndex, int endIndex) throws FNumberFormatException {
        try {
            // Parses the range in place with no substring and no trimming; a leading sign at
            // beginIndex is allowed.
            return Long.parseLong(s, beginIndex, endIndex, 10);
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            throw new FNumberFormatException("Invalid long in '" + s + "' at " + beginIndex + "-" + endIndex, e);
        }
    }

    /**
     * Parses the ASCII digits in buffer[beginIndex, endIndex).
     */
    public static long parseLong(byte[] buffer, int beginIndex, int endIndex, int radix) throws FNumberFormatException {
        try {
            // Delegates to the trimming overload, which already wraps format errors, so only bad
            // ranges are caught here.
            return parseLong(new String(buffer, beginIndex, endIndex - beginIndex, StandardCharsets.US_ASCII), radix);
        } catch (IndexOutOfBoundsException e) {
            throw new FNumberFormatException("Invalid long at " + beginIndex + "-" + endIndex, e);
        }
    }

    public static long parseLongIfValid(String s, long defaultValue) {
        try {
            return parseLong(s);
        } catch (FNumberFormatException e) {
            return defaultValue;
        }
    }

    public static boolean isParsable(String s) {
        try {
            parseLong(s);
            return true;
        } catch (FNumberFormatException e) {
            return false;
        }
    }
}
