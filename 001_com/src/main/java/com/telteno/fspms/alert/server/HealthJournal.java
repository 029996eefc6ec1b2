/*
 * Contract for recording a server alert produced by a health check.
 */
package com.telteno.fspms.alert.server;

public interface HealthJournal {
    void log(ServerAlert alert);
}
