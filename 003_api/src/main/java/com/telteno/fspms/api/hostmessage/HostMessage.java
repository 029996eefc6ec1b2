/*
 * Base for messages received from hosts. Id, domain, severity, time, host oid and user name are
 * fixed at construction, while only the acknowledgement flag can change afterwards. Equality and
 * hash code depend on the id and the concrete class alone.
 */
package com.telteno.fspms.api.hostmessage;

import java.io.Serializable;

public abstract class HostMessage implements Serializable {


    private static final long serialVersionUID = 2081476859260848203L;
    private final long id;
    private final long domainId;
    /**
     * volatile lets a setAck on one thread be seen by isAck on another without locking.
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

    /**
     * Gives an unacknowledged INFO message stamped with the current time in milliseconds, with no
     * oid or user name.
     */
    protected HostMessage(final long id, final long domainId) {
        this(id, domainId, false, Severity.INFO, System.currentTimeMillis(), null, null);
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
        // Comparing getClass means only an instance of the same concrete subclass with the same id
        // is equal.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final HostMessage that = (HostMessage) o;

        if (id != that.id) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XOR of its high and low halves, so equal ids always
        // give equal hashes.
        return (int) (id ^ (id >>> 32));
    }

}
