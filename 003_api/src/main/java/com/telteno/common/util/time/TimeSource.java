package com.telteno.common.util.time;

/**
 * The current time, replaceable e.g. for migrations that date data by file times.
 */
@FunctionalInterface
public interface TimeSource {

    /**
     * Milliseconds since the epoch.
     */
    long getTime();
}
