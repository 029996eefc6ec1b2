/*
 * Static string helpers for null checks and normalisation, case conversion and comparison,
 * splitting and joining, camel-case conversion, charset conversion, and case-insensitive matching
 * on ASCII byte buffers. Most helpers return null for null input, while the parse methods return
 * an empty list. Helpers that call a method on their argument directly, such as addTrailingSlash,
 * nTimes and the byte conversions, throw NullPointerException on null. The ASCII comparisons share
 * asciiRegionMatches, and callers pick which region it checks.
 */
package com.telteno.common.lang;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Null-safe string helpers. Case conversions use {@link Locale#ROOT}; the "ascii" helpers work on
 * raw byte buffers without decoding them.
 */
public final class StringUtils {

    /**
     * One or more whitespace characters. getFirstItemFromSpaceSeparatedList uses this pattern.
     */
    public static final Pattern SPACE_SEPARATED_VALUES_PATTERN = Pattern.compile("\\s+");

    private static final Pattern COMMA_PATTERN = Pattern.compile(",");
    /**
     * \r\n is tried first so that a CRLF pair becomes one space rather than two.
     */
    private static final Pattern LINE_BREAK_PATTERN = Pattern.compile("\\r\\n|\\r|\\n");
    private static final Pattern WHITESPACE_PATTERN = Pattern.compile("\\s+");

    private StringUtils() {
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isEmpty(String s) {
        return isNullOrEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    public static String normalizeNullToEmpty(String s) {
        return s == null ? "" : s;
    }

    public static String normalizeEmptyToNull(String s) {
        return isNullOrEmpty(s) ? null : s;
    }

    public static String trim(String s) {
        return s == null ? null : s.trim();
    }

    public static String truncate(String s, int maxLength) {
        // maxLength must not be negative, or substring throws. Example: truncate("abcdef", 3)
        // gives "abc".
        return s == null || s.length() <= maxLength ? s : s.substring(0, maxLength);
    }

    public static String toLowerCase(String s) {
        return s == null ? null : s.toLowerCase(Locale.ROOT);
    }

    public static String toUpperCase(String s) {
        return s == null ? null : s.toUpperCase(Locale.ROOT);
    }

    public static String capitalize(String s) {
        // Only the first character changes: "hello world" gives "Hello world".
        return isNullOrEmpty(s) ? s : s.substring(0, 1).toUpperCase(Locale.ROOT) + s.substring(1);
    }

    public static boolean equals(String s1, String s2) {
        return s1 == null ? s2 == null : s1.equals(s2);
    }

    public static boolean equalIgnoreCase(String s1, String s2) {
        return s1 == null ? s2 == null : s1.equalsIgnoreCase(s2);
    }

    /**
     * Null-safe comparison, null is less than any string.
     */
    public static int compare(String s1, String s2) {
        if (s1 == null || s2 == null) {
            // Same ordering as ObjectUtils.compareTo: null sorts before any string.
            return s1 == s2 ? 0 : (s1 == null ? -1 : 1);
        }
        return s1.compareTo(s2);
    }

    public static String substringBeforeLast(String s, String separator) {
        return org.apache.commons.lang3.StringUtils.substringBeforeLast(s, separator);
    }

    public static String substringAfterLast(String s, String separator) {
        return org.apache.commons.lang3.StringUtils.substringAfterLast(s, separator);
    }

    public static String deleteWhitespace(String s) {
        return org.apache.commons.lang3.StringUtils.deleteWhitespace(s);
    }

    public static String addTrailingSlash(String s) {
        // A null argument throws NullPointerException.
        return s.endsWith("/") ? s : s + "/";
    }

    public static String nTimes(String s, int n) {
        // A negative count is treated as zero and gives an empty string.
        return s.repeat(Math.max(n, 0));
    }

    public static String formatNumberWithCommas(long number) {
        // Locale.US fixes the grouping separator as a comma: 1234567 gives "1,234,567".
        return String.format(Locale.US, "%,d", number);
    }

    /**
     * Replaces every line break with a space.
     */
    public static String convertToSingleLine(String s) {
        return s == null ? null : LINE_BREAK_PATTERN.matcher(s).replaceAll(" ");
    }

    /**
     * Replaces every run of whitespace, line breaks included, with a single space.
     */
    public static String convertToSingleSpaceAndSingleLine(String s) {
        return s == null ? null : WHITESPACE_PATTERN.matcher(s).replaceAll(" ");
    }

    /**
     * "On Access Scanner" -> "onAccessScanner".
     */
    public static String spaceContainsToCamelHumps(String s) {
        return toCamelHumps(s, WHITESPACE_PATTERN);
    }

    /**
     * "most_infected_hosts" -> "mostInfectedHosts".
     */
    public static String snakeCaseToCamelHumps(String s) {
        return toCamelHumps(s, Pattern.compile("_+"));
    }

    private static String toCamelHumps(String s, Pattern separator) {
        if (s == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(s.length());
        // Trimming first removes leading and trailing whitespace. Empty words that still come from
        // separators at either end, such as "_a" split on "_+", are skipped below.
        for (String word : separator.split(s.trim())) {
            if (word.isEmpty()) {
                continue;
            }
            // Only the first letter of each word changes, and the rest is kept as is. For example,
            // "HTTP server" gives "hTTPServer", while "On Access Scanner" gives "on", "Access",
            // "Scanner".
            result.append(result.length() == 0
                    ? word.substring(0, 1).toLowerCase(Locale.ROOT)
                    : word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word, 1, word.length());
        }
        return result.toString();
    }

    /**
     * Returns the first item of a whitespace separated list such as "10.0.0.1 10.0.0.2", or null
     * for null.
     */
    public static String getFirstItemFromSpaceSeparatedList(String list) {
        if (list == null) {
            return null;
        }
        String trimmed = list.trim();
        // Limit 2 stops splitting after the first separator. Whitespace-only input gives "" rather
        // than null.
        return trimmed.isEmpty() ? trimmed : SPACE_SEPARATED_VALUES_PATTERN.split(trimmed, 2)[0];
    }

    /**
     * Splits on commas and trims the values; empty values are kept so positions are preserved.
     * Null or empty input gives an empty list.
     */
    public static List<String> parseCommaSeparatedValuesAsList(String s) {
        if (isNullOrEmpty(s)) {
            return new ArrayList<>();
        }
        List<String> values = new ArrayList<>();
        // Limit -1 keeps trailing empty values: "a, ,b," gives ["a", "", "b", ""].
        for (String value : COMMA_PATTERN.split(s, -1)) {
            values.add(value.trim());
        }
        return values;
    }

    /**
     * Splits the trimmed string with the separator; empty values are dropped.
     */
    public static List<String> parseSeparatedValuesAsList(String s, Pattern separator) {
        if (s == null) {
            return new ArrayList<>();
        }
        List<String> values = new ArrayList<>();
        for (String value : separator.split(s.trim())) {
            // Values that are blank after trimming are dropped: "a,,b" split on commas gives ["a",
            // "b"].
            if (!value.trim().isEmpty()) {
                values.add(value.trim());
            }
        }
        return values;
    }

    public static Set<String> parseSeparatedValuesAsOrderedSet(String s, Pattern separator) {
        // LinkedHashSet drops duplicates and keeps the order in which values first appear.
        return new LinkedHashSet<>(parseSeparatedValuesAsList(s, separator));
    }

    public static String composeCommaSeparatedString(Collection<?> values) {
        return composeSeparatedString(values, ",");
    }

    public static String composeSeparatedString(Collection<?> values, String separator) {
        // A null collection gives "", and each null element is written as "null" by
        // String.valueOf.
        return (values == null ? Collections.emptyList() : values).stream()
                .map(String::valueOf).collect(Collectors.joining(separator));
    }

    public static byte[] getAsciiBytes(String s) {
        // Characters outside US-ASCII are encoded as the charset's replacement byte.
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    public static String getAsciiString(byte[] bytes) {
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    public static String getAsciiString(byte[] bytes, int offset, int length) {
        return new String(bytes, offset, length, StandardCharsets.US_ASCII);
    }

    public static byte[] getUtf8Bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    public static String getUtf8String(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Compares buffer[offset, offset + length) with an ASCII string given as bytes, ignoring case.
     */
    public static boolean asciiStringsEqualIgnoreCase(byte[] buffer, int offset, int length, byte[] ascii) {
        // Lengths must match exactly, so the region check only has to confirm that the two are
        // equal ignoring case.
        return length == ascii.length && asciiRegionMatches(buffer, offset, ascii);
    }

    public static boolean asciiStringStartsWithIgnoreCase(byte[] buffer, int offset, int length, byte[] prefix) {
        return length >= prefix.length && asciiRegionMatches(buffer, offset, prefix);
    }

    public static boolean asciiStringEndsWithIgnoreCase(byte[] buffer, int offset, int length, byte[] suffix) {
        // The suffix is aligned with the region's end. Example: for "Report.TXT" at offset 0 with
        // length 10 and suffix "txt", the check starts at index 7.
        return length >= suffix.length && asciiRegionMatches(buffer, offset + length - suffix.length, suffix);
    }

    private static boolean asciiRegionMatches(byte[] buffer, int offset, byte[] ascii) {
        for (int i = 0; i < ascii.length; i++) {
            // Both sides are folded to lower case, so the order of the arguments does not matter.
            if (toAsciiLowerCase(buffer[offset + i]) != toAsciiLowerCase(ascii[i])) {
                return false;
            }
        }
        return true;
    }

    private static int toAsciiLowerCase(byte b) {
        // Only 'A' to 'Z' are shifted. Bytes of 0x80 and above are negative in Java and stay as
        // they are, so non-ASCII bytes must match exactly.
        return b >= 'A' && b <= 'Z' ? b + ('a' - 'A') : b;
    }
}
