/*
 * Computes one statistics value as text; a null result is permitted.
 */
package com.telteno.fspms.statistics.collector;

import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface ItemValue {

    @Nullable
    String getValue();
}
