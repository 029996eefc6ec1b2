/*
 * Immutable numeric range with begin and end bounds. At construction it caches each bound as ASCII
 * decimal bytes, so the bounds can be written into a Spring DataBuffer without formatting them
 * again.
 */
package com.telteno.fspms.api.policy;

import com.telteno.common.lang.ObjectUtils;
import com.telteno.common.lang.StringUtils;

import java.io.Serializable;
import java.util.Objects;

import org.springframework.core.io.buffer.DataBuffer;

public final class PolicyRange implements Serializable {
    private static final long serialVersionUID = -3657339113974187654L;
    private final long begin;
    private final long end;
    /**
     * Cached text of begin and end; for example, -5 becomes the two bytes '-' and '5'. These
     * fields are transient, so they are not part of the serialized form.
     */
    private final transient byte[] beginBytes;
    private final transient byte[] endBytes;

    private PolicyRange(final Builder builder) {
        begin = builder.begin;
        end = builder.end;
        beginBytes = StringUtils.getAsciiBytes(Long.toString(begin));
        endBytes = StringUtils.getAsciiBytes(Long.toString(end));
    }

    public long getBegin() {
        return begin;
    }

    public long getEnd() {
        return end;
    }

    public void addBeginBytes(final DataBuffer bytes) {
        bytes.write(beginBytes);
    }

    public void addEndBytes(final DataBuffer bytes) {
        bytes.write(endBytes);
    }

    /**
     * Compares only begin and end; the cached bytes follow from them.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof PolicyRange)) return false;
        final PolicyRange that = (PolicyRange) o;
        return begin == that.begin && end == that.end;
    }

    @Override
    public int hashCode() {
        return Objects.hash(begin, end);
    }

    @Override
    public String toString() {
        return ObjectUtils.reflectionToString(this);
    }

    public static final class Builder {
        /**
         * Both bounds default to 0 when not set.
         */
        private long begin;
        private long end;

        public static PolicyRange.Builder policyRange() {
            return new PolicyRange.Builder();
        }

        private Builder() {
        }

        public PolicyRange.Builder begin(final long begin) {
            this.begin = begin;
            return this;
        }

        public PolicyRange.Builder end(final long end) {
            this.end = end;
            return this;
        }

        /**
         * Returns a fresh builder with the same bounds, so a variant can be changed without
         * touching this builder.
         */
        public PolicyRange.Builder but() {
            return policyRange().begin(this.begin).end(this.end);
        }

        public PolicyRange build() {
            return new PolicyRange(this);
        }
    }
}
