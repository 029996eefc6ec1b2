/*
 * Immutable name and value pair made through its Builder. The constructor requires a value and
 * precomputes the value's UTF-8 bytes and the ASCII decimal digits of their length, so policy
 * files can be written to a DataBuffer without encoding again. Per the length-prefixed format of
 * string types, callers write the length bytes before the value bytes. Equality and the hash code
 * use the name and the value only, never the cached bytes.
 */
package com.telteno.fspms.api.policy;

import com.telteno.common.lang.ObjectUtils;
import com.telteno.common.lang.StringUtils;

import java.io.Serializable;
import java.util.Objects;

import org.springframework.core.io.buffer.DataBuffer;

/**
 * One allowed value of a setting or table column, with the name shown for it. The UTF-8 value and
 * its decimal byte length are cached for writing policy files.
 */
public final class PolicyChoice implements Serializable {
    private static final long serialVersionUID = 2902357516870391748L;
    private final String name;
    private final String value;
    /**
     * Transient, so they are null after deserialization and the add*Bytes methods would then fail.
     */
    private final transient byte[] valueLengthBytes;
    private final transient byte[] valueBytes;

    private PolicyChoice(final Builder builder) {
        name = builder.name;
        // A builder given no value makes build throw NullPointerException; the name may stay null.
        value = Objects.requireNonNull(builder.value);
        valueBytes = StringUtils.getUtf8Bytes(value);
        // The length counts UTF-8 bytes, not characters: the value "é" is one character but gives
        // the length bytes of "2".
        valueLengthBytes = StringUtils.getAsciiBytes(Integer.toString(valueBytes.length));
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void addValueLengthBytes(final DataBuffer bytes) {
        bytes.write(valueLengthBytes);
    }

    public void addValueBytes(final DataBuffer bytes) {
        bytes.write(valueBytes);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof PolicyChoice)) return false;
        final PolicyChoice that = (PolicyChoice) o;
        // The value is compared directly since it is never null; the name is compared null-safe.
        return Objects.equals(name, that.name) && value.equals(that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, value);
    }

    @Override
    public String toString() {
        return ObjectUtils.reflectionToString(this);
    }

    /**
     * Each build call creates a new choice from the builder's current fields, so a builder can be
     * reused for several choices.
     */
    public static final class Builder {
        private String name;
        private String value;

        public static PolicyChoice.Builder policyChoice() {
            return new PolicyChoice.Builder();
        }

        private Builder() {
        }

        public PolicyChoice.Builder name(final String name) {
            this.name = name;
            return this;
        }

        public PolicyChoice.Builder value(final String value) {
            this.value = value;
            return this;
        }

        public PolicyChoice build() {
            return new PolicyChoice(this);
        }
    }
}
