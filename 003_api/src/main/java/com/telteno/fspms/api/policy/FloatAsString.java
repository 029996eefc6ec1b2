package com.telteno.fspms.api.policy;

import com.telteno.common.lang.AssertUtils;

/**
 * Manages floating point numbers represented as strings.
 */
public abstract class FloatAsString {
    /**
     * Means positive infinity
     */
    public static final String POS_INFINITY = "?";
    /**
     * Means negative infinity
     */
    public static final String NEG_INFINITY = "!";
    /**
     * Nesting level prefix symbol
     */
    public static final char LEVEL_CHAR = '.';
    /**
     * Zero symbol.
     */
    public static final char ZERO_CHAR = '0';

    /**
     * The last symbol for positive levels
     */
    private static final char LAST_CHAR = '9';

    /**
     * Compares {@code a} and {@code b}.
     *
     * @param a represents left part
     * @param b represents right part
     * @return 1 if the value represented by a is bigger than or equal to b, -1 if lower
     */
    public static int compare(String a, String b) {
        // At least one side must be given; a null side stands for the open (infinite) end of the
        // range.
        AssertUtils.checkParam(a != null || b != null);

        if (a != null && b != null) {

            // Plain lexicographic string order is the numeric order of this encoding, so values
            // must be kept in the same digit and prefix form.
            int result = a.compareTo(b);

            // Equal strings report 1, so callers treat equality as "not lower"; between() relies
            // on this to reject an empty range.
            return result < 0 ? -1 : 1;
        } else {
            // With one side null the result is always -1, whichever side is missing.
            return -1;
        }
    }

    /**
     * Computes the value between lowerBound and upperBound
     * @param lowerBoundStr the lower bound
     * @param upperBoundStr the upper bound
     * @return the computed value
     */
    public static String between(String lowerBoundStr, String upperBoundStr) {
        AssertUtils.checkParam(lowerBoundStr != null || upperBoundStr != null);

        // Rejects equal bounds too, because compare() returns 1 for equal strings.
        if (compare(lowerBoundStr, upperBoundStr) >= 0) {
            throw new IllegalArgumentException("Lower bound must be less than upper bound but '" +
                    lowerBoundStr + "' >= '" + upperBoundStr + "'.");
        }

        StringBuilder lowerBound = selectBoundary(lowerBoundStr, NEG_INFINITY);
        StringBuilder upperBound = selectBoundary(upperBoundStr, POS_INFINITY);

        // Only a missing lower bound takes this path; a given lower bound always goes through
        // digit incrementing below.
        if (lowerBound.toString().equals(NEG_INFINITY)) {
            // Level prefixes are stripped so the sign check sees the number itself, then put back
            // so the result keeps the upper bound's nesting level.
            int upperBoundLevels = deleteNestingLevelPrefix(upperBound);

            StringBuilder resultValue = betweenNegInfinityAnd(upperBound);

            // Pads with zeros up to the upper bound's length (taken after its prefix was removed)
            // and appends the "=" end-mark unless one is present.
            normalizeIfNeeded(resultValue, upperBound.length());

            insertLevels(resultValue, upperBoundLevels);

            return resultValue.toString();
        }

        StringBuilder resultValue = betweenTwoDigits(lowerBound.toString(), upperBound.toString());

        normalizeIfNeeded(resultValue, upperBound.length());

        return resultValue.toString();
    }

    /**
     * Gets the nesting level of {@code s}
     *
     * @param s is a StringBuilder or a String
     * @return the number of levels
     */
    public static int getNestingLevel(CharSequence s) {
        int levelsCount;
        // Counts leading '.' characters only; an empty sequence yields 0.
        for (levelsCount = 0; levelsCount < s.length(); levelsCount++) {
            if (s.charAt(levelsCount) != LEVEL_CHAR) {
                break;
            }
        }

        return levelsCount;
    }

    private static StringBuilder selectBoundary(String s, String defaultValue) {
        return s != null ? new StringBuilder(s) : new StringBuilder(defaultValue);
    }

    /**
     * Get value between negative infinity and upper bound
     */
    private static StringBuilder betweenNegInfinityAnd(StringBuilder upperBound) {
        // For a negative upper bound, inserting '0' after the sign gives a string that sorts just
        // below it, e.g. "-5" becomes "-05".
        if (upperBound.charAt(0) == '-') {
            StringBuilder builder = new StringBuilder(upperBound);
            builder.insert(1, ZERO_CHAR);
            return builder;
        }

        // Any non-negative upper bound gets "-5", since '-' sorts before every digit.
        return new StringBuilder("-5");
    }

    /**
     * Get value between two digits
     */
    private static StringBuilder betweenTwoDigits(String lowerBound, String upperBound) {
        StringBuilder currentValue = new StringBuilder(lowerBound);

        // Each pass appends one '0' to add a finer digit position, e.g. between "1" and "2": "1"
        // cannot be raised below "2", so "10" is tried and becomes "11".
        for (; ; ) {
            StringBuilder value = incIfPossible(currentValue.toString(), upperBound);
            if (value != null) {
                return value;
            } else {
                currentValue.append(ZERO_CHAR);
                if (compare(currentValue.toString(), upperBound) >= 0) {
                    throw new IllegalArgumentException("No value lies between '" +
                            lowerBound + "' and '" + upperBound + "'.");
                }
            }
        }
    }

    /**
     * Increments the rightmost digit of {@code s} whose increment keeps the value below the upper bound.
     *
     * @param s the value to be modified
     * @param upperBound the upper bound
     * @return {@code null} if it is not possible
     */
    private static StringBuilder incIfPossible(String s, String upperBound) {
        StringBuilder incValue = new StringBuilder(s);

        for (int i = s.length() - 1; i >= 0; --i) {
            char ch = s.charAt(i);
            // A sign character stops the search, so a value is never built by incrementing through
            // the '-'.
            if (ch == '-') {
                return null;
            }

            char incChar = (char) (ch + 1);

            if (isDigitChar(incChar)) {
                incValue.setCharAt(i, incChar);

                if (compare(incValue.toString(), upperBound) < 0) {
                    return incValue;
                }

                // Restores the digit before trying the next position to the left, so only one
                // digit ever changes.
                incValue.setCharAt(i, ch);
            }
        }

        return null;
    }

    /**
     * Returns true if character represents a digit
     */
    private static boolean isDigitChar(char ch) {
        return ch >= ZERO_CHAR && ch <= LAST_CHAR;
    }

    private static void insertLevels(StringBuilder builder, int levels) {
        for (int i = 0; i < levels; ++i) {
            builder.insert(0, LEVEL_CHAR);
        }
    }

    /**
     * Adds an equal at the end to make value complete if needed
     * @param builder the value to normalize
     * @param minNormalizedLength the minimum length of a complete value
     */
    private static void normalizeIfNeeded(StringBuilder builder, int minNormalizedLength) {
        // if end-mark is not present ending it
        if (builder.indexOf("=") == -1) {
            // Pads only when shorter; a longer value keeps its length.
            if (builder.length() < minNormalizedLength) {
                appendTrailingZeros(builder, minNormalizedLength - builder.length());
            }

            builder.append("=");
        }
    }

    /**
     * Adds {@code amount} zero symbols at the end of {@code builder}.
     */
    private static void appendTrailingZeros(StringBuilder builder, int amount) {
        for (int i = 0; i < amount; i++) {
            builder.append(ZERO_CHAR);
        }
    }

    /**
     * Gets whether the number represented by the string is negative or not.
     *
     * @return true if negative number is detected
     */
    public static boolean isNegative(String x) {
        if (x == null) {
            return false;
        }

        StringBuilder xBuilder = new StringBuilder(x);
        // An all-dot string becomes "0" here, so it counts as non-negative.
        deleteNestingLevelPrefix(xBuilder);

        if (xBuilder.toString().equals(NEG_INFINITY)) {
            return true;
        }

        int sign = 1;
        if (xBuilder.length() > 0 && xBuilder.charAt(0) == '-') {
            sign = -1;
        }

        return sign == -1;
    }

    /**
     * Deletes the degree level prefix of {@code xBuilder}
     *
     * @return the number of removed levels
     */
    private static int deleteNestingLevelPrefix(StringBuilder xBuilder) {
        int levelsCount = getNestingLevel(xBuilder);

        if (levelsCount > 0) {
            xBuilder.delete(0, levelsCount);
        }

        // Leaves "0" instead of an empty builder, so later charAt(0) calls stay within range.
        if (xBuilder.length() == 0) {
            xBuilder.append(ZERO_CHAR);
        }

        return levelsCount;
    }

    public static String deleteNestingLevelPrefix(String s) {
        // Returns an empty string if s is made only of dots; a null s throws.
        return s.substring(getNestingLevel(s));
    }

    /**
     * Creates new firewall rule priority with {@code domainNestingLevel} - domain nesting level
     * and {@code rulePriority} - firewall rule priority.
     *
     * @param rulePriority - original firewall rule priority
     * @param domainNestingLevel - domain nesting level
     * @return new firewall rule priority
     */
    public static String adjustFwRuleNestingLevel(String rulePriority, int domainNestingLevel) {
        StringBuilder builder = new StringBuilder();

        // Any nesting prefix already on rulePriority is replaced, not added to; a null priority
        // gives only the dots.
        insertLevels(builder, domainNestingLevel);

        if (rulePriority != null) {
            String priority = deleteNestingLevelPrefix(rulePriority);

            builder.append(priority);
        }

        return builder.toString();
    }
}
