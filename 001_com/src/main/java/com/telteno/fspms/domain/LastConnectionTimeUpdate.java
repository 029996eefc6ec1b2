/*
 * Immutable value pairing a domain id with a last-connection timestamp, exposed as an Entity whose
 * id is that domain id. It is built either from a Host or from the two numbers directly. Equality
 * and hash use both fields, so two updates for the same domain with different times are unequal.
 */
package com.telteno.fspms.domain;

import com.telteno.common.lang.Entity;
import com.telteno.common.lang.ObjectUtils;
import com.telteno.fspms.api.domain.Host;

import java.util.Objects;

public final class LastConnectionTimeUpdate implements Entity<Long> {

    private final long domainId;
    private final long lastConnectionTime;

    /**
     * Copies the host's id and last connection time once; later changes to the host do not reach
     * this object.
     */
    public LastConnectionTimeUpdate(Host host) {
        this(host.getId(), host.getLastConnectionTime());
    }

    public LastConnectionTimeUpdate(long domainId, long lastConnectionTime) {
        this.domainId = domainId;
        this.lastConnectionTime = lastConnectionTime;
    }

    /**
     * Boxes the same domain id that getDomainId returns.
     */
    @Override
    public Long getId() {
        return domainId;
    }

    public long getDomainId() {
        return domainId;
    }

    public long getLastConnectionTime() {
        return lastConnectionTime;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LastConnectionTimeUpdate)) {
            return false;
        }
        final LastConnectionTimeUpdate that = (LastConnectionTimeUpdate) o;
        return domainId == that.domainId && lastConnectionTime == that.lastConnectionTime;
    }

    @Override
    public int hashCode() {
        return Objects.hash(domainId, lastConnectionTime);
    }

    @Override
    public String toString() {
        return ObjectUtils.reflectionToString(this);
    }
}
