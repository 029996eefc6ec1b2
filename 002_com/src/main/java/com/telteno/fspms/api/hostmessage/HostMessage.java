/*
 * Common base for host messages: a fixed id, domain id, severity, time, OID and user name, plus an
 * acknowledged flag that setAck may change. Equality depends only on the id and the exact runtime
 * class.
 */
package com.telteno.fspms.api.hostmessage;

import java.io.Serializable;

/**
 * HostMessage class used for representation of information related with domain/host
 */
public abstract class HostMessage implements Serializable {

    private static final long serialVersionUID = 2081476859260848203L;

    private final long id;
    private final long domainId;
    /**
     * Volatile, so a change made through setAck is seen by other threads reading isAck.
     */
    private volatile boolean ack;
    private final Severity severity;
    private final long time;
    private final String oid;
    private final String userName;

    protected HostMessage(final long id, final long domainId, final boolean ack, final Severity severity, final long time,
            final String oid, final String userName) {
        this.id = id;
        this.domainId = domainId;
        this.ack = ack;
        this.severity = severity;
        this.time = time;
        this.oid = oid;
        this.userName = userName;
    }

    public final long getId() {
        return id;
    }

    public final long getDomainId() {
        return domainId;
    }

    public final boolean isAck() {
        return ack;
    }

    public final void setAck(final boolean ack) {
        this.ack = ack;
    }

    public final Severity getSeverity() {
        return severity;
    }

    public final long getTime() {
        return time;
    }

    public final String getOid() {
        return oid;
    }

    public final String getUserName() {
        return userName;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // The getClass comparison keeps an Alert and a ScanningReport with the same id unequal;
        // within one class, any two unsaved messages with id -1 are equal.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final HostMessage that = (HostMessage)o;

        if (id != that.id) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int the way Long.hashCode does; id -1 gives
        // 0xFFFFFFFF00000000 before the cast and 0 after it.
        return (int)(id ^ (id >>> 32));
    }
}
