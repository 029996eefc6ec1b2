/*
 * Checks PolicyCounterUtils on policy counters held as decimal strings: ordering, strict
 * comparison and increment beyond the range of long, choosing a host's next counter from two
 * values, and validating a counter taken from a request.
 */
package com.telteno.fspms.policy;

import com.telteno.fspms.hostinterface.exceptions.BadRequestException;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PolicyCounterUtilsTest {

    @Test
    void countersAreOrderedAndIncreasedAsNumbersOfAnyLength() {
        // Includes Long.MAX_VALUE and one above it, which a long can't hold, and mixed lengths
        // where text order would put "10" before "9".
        List<String> counters = new ArrayList<>(List.of("10", "9223372036854775808", "9", "100", "9223372036854775807"));
        counters.sort(PolicyCounterUtils.POLICY_COUNTER_COMPARATOR);

        assertEquals(List.of("9", "10", "100", "9223372036854775807", "9223372036854775808"), counters);
        assertTrue(PolicyCounterUtils.greater("10", "9"));
        // greater is strict: equal counters are not greater.
        assertFalse(PolicyCounterUtils.greater("9", "9"));
        assertEquals("10", PolicyCounterUtils.increasePolicyCounter("9"));
        assertEquals("9223372036854775808", PolicyCounterUtils.increasePolicyCounter("9223372036854775807"));
        // The carry adds a digit: twenty nines become one followed by twenty zeros.
        assertEquals("100000000000000000000", PolicyCounterUtils.increasePolicyCounter("99999999999999999999"));
    }

    @Test
    void theNextCounterOfAHostIsNeverBehindTheServersOrTheHosts() {
        // With both counters null the result is INITIAL_POLICY_COUNTER.
        assertEquals(PolicyCounterUtils.INITIAL_POLICY_COUNTER, PolicyCounterUtils.getNextCounter(null, null));
        assertEquals("3", PolicyCounterUtils.getNextCounter("", "3"));
        // From these cases: first greater gives first plus one ("5","3" gives "6"), second greater
        // gives the second unchanged ("9","10" gives "10"), equal gives the value unchanged, and a
        // null second gives first plus one ("7" gives "8").
        assertEquals("6", PolicyCounterUtils.getNextCounter("5", "3"));
        assertEquals("11", PolicyCounterUtils.getNextCounter("10", "9"));
        assertEquals("10", PolicyCounterUtils.getNextCounter("9", "10"));
        assertEquals("3", PolicyCounterUtils.getNextCounter("3", "3"));
        assertEquals("8", PolicyCounterUtils.getNextCounter("7", null));
    }

    @Test
    void aCounterFromARequestMustBeBlankOrDigits() {
        assertEquals("", PolicyCounterUtils.requireBlankOrPositiveCounter(""));
        assertEquals("42", PolicyCounterUtils.requireBlankOrPositiveCounter("42"));
        // A sign and a decimal point are both rejected.
        assertThrows(BadRequestException.class, () -> PolicyCounterUtils.requireBlankOrPositiveCounter("-1"));
        assertThrows(BadRequestException.class, () -> PolicyCounterUtils.requireBlankOrPositiveCounter("4.2"));
        // getNextCounter validates its input as well, throwing BadRequestException for "x1".
        assertThrows(BadRequestException.class, () -> PolicyCounterUtils.getNextCounter("x1", "3"));
        assertTrue(PolicyCounterUtils.countersPresentAndEqual("7", "7"));
        // Two blank counters are equal but not present, so the result is false.
        assertFalse(PolicyCounterUtils.countersPresentAndEqual("", ""));
    }
}
