package com.telteno.fspms.monitoring;

import javax.management.MXBean;

/**
 * MBean for monitoring database contention.
 *
 */
@MXBean
public interface DatabaseMonitor {

    /**
     * Returns the number of sessions waiting for a lock.
     */
    int getLockWaitCount();

    /**
     * Returns the number of connections to the database.
     */
    int getConnectionCount();

    /**
     * Returns the tables for which there are threads waiting for a lock.
     */
    String getTablesWaitedFor();
}
