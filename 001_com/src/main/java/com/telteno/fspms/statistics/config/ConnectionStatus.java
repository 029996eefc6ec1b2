package com.telteno.fspms.statistics.config;

/**
 * A connection-time bucket of the host statistics: hosts not connected for longer than the timeout
 * (milliseconds) are counted under the id. Ordered by timeout, shortest first.
 */
public final class ConnectionStatus implements Comparable<ConnectionStatus> {

    private final String id;
    private final long timeout;

    public ConnectionStatus(String id, long timeout) {
        this.id = id;
        this.timeout = timeout;
    }

    public String getId() {
        return id;
    }

    public long getTimeout() {
        return timeout;
    }

    /**
     * Only the timeout is compared. Buckets with equal timeouts compare as equal whatever their
     * ids, and a sorted set keeps only one of them.
     */
    @Override
    public int compareTo(ConnectionStatus other) {
        // Long.compare cannot overflow the way a subtraction of the timeouts could.
        return Long.compare(timeout, other.timeout);
    }
}
