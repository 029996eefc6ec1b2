package com.telteno.common.util;

/**
 * Converts one value to another, e.g. for FCollections.convert.
 */
@FunctionalInterface
public interface Converter<F, T> {

    /**
     * Called once per source item, in iteration order, by FCollections.convert.
     */
    T convert(F from);
}
