package com.telteno.fspms.statistics.config;

import com.telteno.commons.java.upstream.Column;

import java.util.List;

/**
 * Configuration of the upstream statistics: how often they are sent, the connection-time buckets
 * and the columns of each statistics table.
 */
public interface Config {

    /**
     * Sending period in milliseconds.
     */
    long getUpdatePeriod();

    /**
     * Buckets of the host statistics; ConnectionStatus.compareTo lets callers order them by
     * timeout.
     */
    List<ConnectionStatus> getConnectionStatuses();

    /**
     * Columns of the table with the given id; null for an unknown table.
     */
    List<Column> getTableColumns(String tableId);
}
