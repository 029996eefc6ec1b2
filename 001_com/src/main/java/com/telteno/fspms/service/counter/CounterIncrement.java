package com.telteno.fspms.service.counter;

import com.telteno.common.lang.Entity;
import com.telteno.common.lang.ObjectUtils;

/**
 * Holder for counter increment information. Used to accumulate counter increments for batching db-writes.
 */
public final class CounterIncrement implements Entity<Counter> {

    private final Counter counter;
    /**
     * Signed, with no range check, so it can also be zero or negative.
     */
    private final long increment;

    CounterIncrement(final Counter counter, final long increment) {
        this.counter = counter;
        this.increment = increment;
    }

    @Override
    public Counter getId() {
        return counter;
    }

    /**
     * @return descriptor of counter to increment
     */
    Counter getCounter() {
        return counter;
    }

    /**
     * @return value to increase the counter
     */
    long getIncrement() {
        return increment;
    }

    @Override
    public String toString() {
        return ObjectUtils.reflectionToString(this);
    }
}
