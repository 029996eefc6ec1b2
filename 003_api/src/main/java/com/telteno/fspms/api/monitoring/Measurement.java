/*
 * Immutable timestamp and value pair for any value type; as T is unbounded, serializing a
 * measurement succeeds only if its value is serializable or null.
 */
package com.telteno.fspms.api.monitoring;

import com.telteno.common.lang.ObjectUtils;

import java.io.Serializable;

/**
 * A value taken at a time (milliseconds since the epoch).
 */
public final class Measurement<T> implements Serializable {
    private static final long serialVersionUID = -1873560279151404563L;

    private final long timestamp;
    private final T value;

    public Measurement(long timestamp, T value) {
        this.timestamp = timestamp;
        this.value = value;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public T getValue() {
        return value;
    }

    @Override
    public String toString() {
        return ObjectUtils.reflectionToString(this);
    }
}
