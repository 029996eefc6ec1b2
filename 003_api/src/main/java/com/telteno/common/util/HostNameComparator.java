/*
 * Compares names char by char, treating a run of ASCII digits found at the same position in both
 * names as one number. A digit against a non-digit is compared as a char. When one name runs out
 * first, the name with chars left sorts last. Remaining ties fall to String.compareTo, so only
 * equal strings give 0.
 */
package com.telteno.common.util;

import java.util.Comparator;

/**
 * Orders host and domain names ignoring case and with runs of digits compared as numbers, so
 * "host2" comes before "host10". Names that differ only in case or leading zeros are then ordered
 * by their chars. Nulls come first.
 */
public final class HostNameComparator implements Comparator<String> {

    private static final HostNameComparator INSTANCE = new HostNameComparator();

    private HostNameComparator() {
    }

    public static HostNameComparator getInstance() {
        return INSTANCE;
    }

    @Override
    public int compare(String name1, String name2) {
        if (name1 == null || name2 == null) {
            // Null sorts before any string; two nulls are equal.
            return name1 == null ? (name2 == null ? 0 : -1) : 1;
        }
        int i1 = 0;
        int i2 = 0;
        while (i1 < name1.length() && i2 < name2.length()) {
            char c1 = name1.charAt(i1);
            char c2 = name2.charAt(i2);
            if (isDigit(c1) && isDigit(c2)) {
                int end1 = digitsEnd(name1, i1);
                int end2 = digitsEnd(name2, i2);
                int result = compareNumbers(name1.substring(i1, end1), name2.substring(i2, end2));
                if (result != 0) {
                    return result;
                }
                i1 = end1;
                i2 = end2;
            } else {
                // Folding through both upper and lower case makes chars with more than one case
                // form compare equal.
                int result = Character.compare(Character.toLowerCase(Character.toUpperCase(c1)),
                        Character.toLowerCase(Character.toUpperCase(c2)));
                if (result != 0) {
                    return result;
                }
                i1++;
                i2++;
            }
        }
        // Compares the chars left over. For example, "host" against "host2" ends with 0 left
        // against 1, so "host" comes first.
        int result = Integer.compare(name1.length() - i1, name2.length() - i2);
        return result != 0 ? result : name1.compareTo(name2);
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    private static int digitsEnd(String name, int start) {
        int end = start;
        while (end < name.length() && isDigit(name.charAt(end))) {
            end++;
        }
        return end;
    }

    private static int compareNumbers(String digits1, String digits2) {
        String number1 = stripLeadingZeros(digits1);
        String number2 = stripLeadingZeros(digits2);
        // Once leading zeros are gone, the longer digit string is the larger number, and strings
        // of equal length compare digit by digit. This holds for runs too long for any int. For
        // example, in "007" against "10", "7" is shorter, so 7 sorts before 10.
        int result = Integer.compare(number1.length(), number2.length());
        return result != 0 ? result : number1.compareTo(number2);
    }

    private static String stripLeadingZeros(String digits) {
        int start = 0;
        // Stops before the last digit, so "000" becomes "0" rather than empty.
        while (start < digits.length() - 1 && digits.charAt(start) == '0') {
            start++;
        }
        return digits.substring(start);
    }
}
