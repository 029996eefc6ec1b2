/*
 * Immutable, serializable status made either through the active and inactive factories or by
 * Jackson through the @JsonCreator constructor, which maps the JSON properties "active" and
 * "inactiveSince". Equality and the hash code take both fields into account.
 */
package com.telteno.fspms.api.monitoring;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telteno.common.lang.ObjectUtils;

import java.io.Serializable;
import java.util.Objects;

/**
 * Whether hosts are talking to the host interface; an inactive one carries the time of the last
 * traffic.
 */
public final class HostInterfaceStatus implements Serializable {
    private static final long serialVersionUID = 2716540383104372211L;

    private final boolean active;
    /**
     * Boxed, so that it can be null while the interface is active.
     */
    private final Long inactiveSince;

    public static HostInterfaceStatus active() {
        return new HostInterfaceStatus(true, null);
    }

    public static HostInterfaceStatus inactive(long since) {
        return new HostInterfaceStatus(false, since);
    }

    @JsonCreator
    public HostInterfaceStatus(@JsonProperty("active") boolean active, @JsonProperty("inactiveSince") Long inactiveSince) {
        this.active = active;
        this.inactiveSince = inactiveSince;
    }

    /**
     * The getter name yields the bean property "active", the same name the constructor reads.
     */
    public boolean getActive() {
        return active;
    }

    /**
     * Milliseconds since the epoch; null while active.
     */
    public Long getInactiveSince() {
        return inactiveSince;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof HostInterfaceStatus)) return false;
        HostInterfaceStatus that = (HostInterfaceStatus) o;
        return active == that.active && Objects.equals(inactiveSince, that.inactiveSince);
    }

    @Override
    public int hashCode() {
        return Objects.hash(active, inactiveSince);
    }

    @Override
    public String toString() {
        return ObjectUtils.reflectionToString(this);
    }
}
