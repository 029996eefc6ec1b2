package com.telteno.common.lang;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;

/**
 * Parameter checks throw {@link IllegalArgumentException}; internal assertions throw
 * {@link IllegalStateException}.
 */
public final class AssertUtils {

    /**
     * Static helpers only; never instantiated.
     */
    private AssertUtils() {
    }

    public static void checkParam(boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException("Invalid parameter");
        }
    }

    public static void checkParam(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void checkParamIsNotNull(Object param) {
        checkParam(param != null, "Parameter must not be null");
    }

    public static void checkParamIsNotEmpty(Collection<?> param) {
        checkParam(param != null && !param.isEmpty(), "Parameter must not be empty");
    }

    public static void checkParamIsNotEmpty(Map<?, ?> param) {
        checkParam(param != null && !param.isEmpty(), "Parameter must not be empty");
    }

    public static void checkParamIsNotEmpty(Object[] param) {
        checkParam(param != null && param.length > 0, "Parameter must not be empty");
    }

    public static void checkParamIsNotEmpty(long[] param) {
        checkParam(param != null && param.length > 0, "Parameter must not be empty");
    }

    /**
     * A null collection passes (callers use null as a sentinel and check it themselves).
     */
    public static void checkContainsNoNulls(Collection<?> param) {
        // An empty collection passes as well, since allMatch is true when there are no elements.
        checkParam(param == null || param.stream().allMatch(Objects::nonNull), "Parameter must not contain nulls");
    }

    public static void checkContainsNoNulls(Object[] param) {
        // Arrays.asList wraps the array rather than copying it, so the elements are checked in
        // place; a null array passes as with collections.
        checkContainsNoNulls(param == null ? null : Arrays.asList(param));
    }

    /**
     * For conditions only a bug in this code can break; caller input goes through checkParam so it
     * fails with IllegalArgumentException.
     */
    public static void assertTrue(boolean condition) {
        if (!condition) {
            throw new IllegalStateException("Assertion failed");
        }
    }

    public static void assertTrue(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
