package com.telteno.fspms.service.counter;

import com.telteno.common.lang.ObjectUtils;

/**
 * This class represents counter value and its reset time.
 */
public final class CounterState {

    private final long value;

    /**
     * Time from TimeSource at reset or row creation, in the same units that TimeSource uses.
     */
    private final long resetTime;

    /**
     * @param value value of counter
     * @param resetTime time when counter was reset
     */
    public CounterState(final long value, final long resetTime) {
        this.value = value;
        this.resetTime = resetTime;
    }

    /**
     * @return value of counter
     */
    public long getValue() {
        return value;
    }

    /**
     * @return time when counter was reset
     */
    public long getResetTime() {
        return resetTime;
    }

    @Override
    public String toString() {
        return ObjectUtils.reflectionToString(this);
    }
}
