package com.telteno.common.util.function;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Functions that do nothing, as defaults for optional callbacks.
 */
public final class FunctionUtils {

    private FunctionUtils() {
    }

    /**
     * Both ignore their arguments, null included.
     */
    public static <T> Consumer<T> noOpConsumer() {
        return value -> {
        };
    }

    public static <T, U> BiConsumer<T, U> noOpBiConsumer() {
        return (value1, value2) -> {
        };
    }
}
