/*
 * Policy counters are decimal digit strings of any length. These helpers validate, compare
 * numerically and increment them, and getNextCounter combines them to pick the counter kept after
 * a request. Comparisons go through BigInteger, so "10" ranks above "9" and leading zeros don't
 * matter, while countersPresentAndEqual compares the raw strings.
 */
package com.telteno.fspms.policy;

import com.telteno.fspms.hostinterface.exceptions.BadRequestException;

import java.math.BigInteger;
import java.util.Comparator;

import org.apache.commons.lang3.StringUtils;

public abstract class PolicyCounterUtils {

    /**
     * 19, the digit count of Long.MAX_VALUE; any longer string cannot fit in a long.
     */
    private static final int MAX_LONG_STRING_LENGTH = Long.toString(Long.MAX_VALUE).length();
    public static final String INITIAL_POLICY_COUNTER = "2";

    public static final Comparator<String> POLICY_COUNTER_COMPARATOR = PolicyCounterUtils::comparePolicyCounters;

    /**
     * Tries the cheap long path first and falls back to BigInteger. "41" gives "42", while
     * "9223372036854775807" parses but overflows in addExact and becomes "9223372036854775808"
     * through BigInteger. A non-numeric value fails on both paths, and BigInteger's
     * NumberFormatException escapes.
     */
    public static String increasePolicyCounter(String stringValue) {
        if (stringValue.length() <= MAX_LONG_STRING_LENGTH) {
            try {
                return Long.toString(Math.addExact(Long.parseLong(stringValue), 1));
            } catch (NumberFormatException | ArithmeticException ignore) {
                // this is fine, try next
            }
        }

        return new BigInteger(stringValue).add(BigInteger.ONE).toString();
    }


    /**
     * Plain string equality, so "07" and "7" count as different here.
     */
    public static boolean countersPresentAndEqual(String requestCounterStr, String dbCounterStr) {
        return StringUtils.isNotBlank(requestCounterStr)
                && StringUtils.isNotBlank(dbCounterStr)
                && requestCounterStr.equals(dbCounterStr);
    }

    /**
     * Accepts a blank value or any string made only of digits, "0" included; signs, spaces and
     * decimal points are rejected.
     */
    public static String requireBlankOrPositiveCounter(String requestCounterStr) throws BadRequestException {
        if (com.telteno.common.lang.StringUtils.isBlank(requestCounterStr) || requestCounterStr
                .codePoints()
                .allMatch(Character::isDigit)) {
            return requestCounterStr;
        }

        throw new BadRequestException("Invalid counter: " + requestCounterStr);
    }

    /**
     * Traces: blank request and blank db give "2"; blank request with db "7" keeps "7"; request
     * "9" over db "7" gives "10"; request "5" or "7" against db "7" keeps "7"; a blank db always
     * increments the request.
     */
    public static String getNextCounter(String requestCounter, String dbCounter) throws BadRequestException {
        final String newCounter;
        if (com.telteno.common.lang.StringUtils.isBlank(requestCounter)) {
            if (com.telteno.common.lang.StringUtils.isBlank(dbCounter)) {
                newCounter = INITIAL_POLICY_COUNTER;
            } else {
                newCounter = dbCounter;
            }
        } else if (com.telteno.common.lang.StringUtils.isBlank(dbCounter) || isGreaterIfValid(requestCounter, dbCounter)) {
            newCounter = PolicyCounterUtils.increasePolicyCounter(requestCounter);
        } else {
            newCounter = dbCounter;
        }
        return newCounter;
    }

    public static boolean greater(String requestCounter, String dbCounter) {
        return comparePolicyCounters(requestCounter, dbCounter) > 0;
    }

    private static int comparePolicyCounters(String requestCounterStr, String dbCounterStr) {
        BigInteger dbCounter = new BigInteger(dbCounterStr);
        BigInteger requestCounter = new BigInteger(requestCounterStr);

        return requestCounter.compareTo(dbCounter);
    }

    /**
     * Only a bad request counter becomes BadRequestException; a non-numeric db counter throws
     * NumberFormatException before the try.
     */
    public static boolean isGreaterIfValid(String requestCounterStr, String dbCounterStr) throws BadRequestException {
        BigInteger dbCounter = new BigInteger(dbCounterStr);

        try {
            BigInteger requestCounter = new BigInteger(requestCounterStr);
            return requestCounter.compareTo(dbCounter) > 0;
        } catch (NumberFormatException e) {
            throw new BadRequestException("Invalid counter: " + requestCounterStr, e);
        }
    }
}
