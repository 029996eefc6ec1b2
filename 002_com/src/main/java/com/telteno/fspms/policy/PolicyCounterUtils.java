package com.telteno.fspms.policy;

import com.telteno.common.lang.StringUtils;
import com.telteno.fspms.hostmodule.BadRequestException;

import java.math.BigInteger;

public abstract class PolicyCounterUtils
{
    /**
     * Longest decimal form of a positive long, 19 characters; anything longer cannot parse as a
     * long and goes straight to BigInteger.
     */
    private static final int MAX_LONG_STRING_LENGTH = String.valueOf(Long.MAX_VALUE).length();

    /**
     * Adds one to a decimal counter. Values up to Long.MAX_VALUE - 1 use long arithmetic;
     * Long.MAX_VALUE itself, or anything not parseable as a long, falls through to BigInteger,
     * which also throws NumberFormatException on non-numeric input.
     */
    public static String increasePolicyCounter(String stringValue)
    {
        if (stringValue.length() <= MAX_LONG_STRING_LENGTH)
        {
            try
            {
                long value = Long.parseLong(stringValue);
                // Guards the increment: Long.MAX_VALUE + 1 would wrap to a negative number.
                if (value < Long.MAX_VALUE)
                {
                    return Long.toString(value + 1);
                }
            }
            catch (NumberFormatException ignored)
            {
            }
        }
        return new BigInteger(stringValue).add(BigInteger.ONE).toString();
    }

    /**
     * @return true if both counters are not null and equal.
     */
    static boolean countersPresentedAndEqual(String requestCounterStr, String dbCounterStr)
    {
        return requestCounterStr != null && dbCounterStr != null && requestCounterStr.equals(dbCounterStr);
    }

    /**
     * Only rejects a non-digit first character, so "-5" or "+5" fail here; a later non-digit such
     * as "5x" still passes and is caught when parsed in greater().
     */
    static void counterIsNullOrPositive(String requestCounterStr) throws BadRequestException
    {
        if (StringUtils.isNullOrEmpty(requestCounterStr))
        {
            return;
        }
        if (!Character.isDigit(requestCounterStr.charAt(0)))
        {
            throw new BadRequestException("Invalid counter: " + requestCounterStr);
        }
    }

    /**
     * @param requestCounterStr counter string, received in request. Could be null.
     * @param dbCounterStr counter string, received from database. Could be null.
     *
     * @return the incremented request counter if it is greater than dbCounterStr (or dbCounterStr is null),
     * otherwise dbCounterStr; "2" if both counters are null
     *
     * @throws BadRequestException if counters are not valid
     */
    static String getNextCounter(String requestCounterStr, String dbCounterStr) throws BadRequestException
    {
        String newCounter;
        // With no request counter the host gets the stored counter back, or "2" when none is
        // stored yet.
        if (requestCounterStr == null)
        {
            if (dbCounterStr == null)
            {
                newCounter = "2";
            }
            else
            {
                newCounter = dbCounterStr;
            }
        }
        else if (dbCounterStr == null || greater(requestCounterStr, dbCounterStr))
        {
            newCounter = increasePolicyCounter(requestCounterStr);
        }
        else
        {
            newCounter = dbCounterStr;
        }
        return newCounter;
    }

    /**
     * Returns true if requestCounterStr is greater than dbCounterStr
     *
     * @throws BadRequestException if requestCounterStr is not a valid number
     */
    public static boolean greater(String requestCounterStr, String dbCounterStr) throws BadRequestException
    {
        // Parsed outside the try, so a malformed stored counter surfaces as NumberFormatException
        // rather than as a bad request.
        BigInteger dbCounter = new BigInteger(dbCounterStr);
        try
        {
            BigInteger requestCounter = new BigInteger(requestCounterStr);
            return requestCounter.compareTo(dbCounter) > 0;
        }
        catch (NumberFormatException e)
        {
            throw new BadRequestException("Invalid counter: " + requestCounterStr, e);
        }
    }
}
