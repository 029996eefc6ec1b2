/*
 * Classifies a host's connection state from its last connection time and a timeout; the Boolean
 * flag is null for a host that has never connected, and getId returns the state string.
 */
package com.telteno.fspms.api.domain;

import com.telteno.common.lang.Entity;

import java.io.Serializable;

public enum HostConnectionStatus implements Entity<String>, Serializable, Comparable<HostConnectionStatus> {
    CONNECTED(true, "connected"),
    NEVER_CONNECTED(null, "new"),
    DISCONNECTED(false, "disconnected");

    private final Boolean connected;
    private final String state;

    HostConnectionStatus(Boolean connected, String state) {
        this.connected = connected;
        this.state = state;
    }

    public Boolean getConnected() {
        return connected;
    }

    @Override
    public String getId() {
        return state;
    }

    public static HostConnectionStatus getHostConnectionStatus(final Domain host, final long timeout) {
        Long lastConnectionTimeAsLong = host.getLastConnectionTime();
        if (lastConnectionTimeAsLong == null) {
            return NEVER_CONNECTED;
        }
        long lastConnectionTime = lastConnectionTimeAsLong;
        long expirationTime = System.currentTimeMillis() - timeout;
        // Connected only when the last contact is strictly newer than now minus timeout. With a
        // timeout of 60000 ms, a contact 30 s ago gives CONNECTED, and one exactly 60 s ago gives
        // DISCONNECTED.
        return lastConnectionTime > expirationTime ? CONNECTED : DISCONNECTED;
    }
}
