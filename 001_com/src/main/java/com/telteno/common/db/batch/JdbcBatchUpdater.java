package com.telteno.common.db.batch;

/**
 * Collects the arguments of one SQL statement and runs them as JDBC batches.
 */
public interface JdbcBatchUpdater {

    /**
     * Queues one set of statement arguments; an updater may run a batch here when it is full.
     */
    void addArgs(Object... args);

    /**
     * Runs every queued set of arguments; nothing is executed when none is queued.
     */
    void batchUpdate();
}
