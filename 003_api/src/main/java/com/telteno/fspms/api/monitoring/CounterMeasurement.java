/*
 * Immutable, serializable pair of a timestamp and a counter reading, both longs; nothing is
 * validated, so negative or out-of-order values are kept exactly as given.
 */
package com.telteno.fspms.api.monitoring;

import com.telteno.common.lang.ObjectUtils;

import java.io.Serializable;

/**
 * A counter reading and the time (milliseconds since the epoch) it was taken.
 */
public final class CounterMeasurement implements Serializable {
    private static final long serialVersionUID = 6251879003421675640L;

    private final long timestamp;
    private final long counter;

    public CounterMeasurement(long timestamp, long counter) {
        this.timestamp = timestamp;
        this.counter = counter;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getCounter() {
        return counter;
    }

    @Override
    public String toString() {
        return ObjectUtils.reflectionToString(this);
    }
}
