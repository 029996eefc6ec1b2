package com.telteno.common.db.batch;

import org.springframework.jdbc.core.JdbcOperations;

public final class JdbcBatchUpdaters {

    public static final int DEFAULT_BATCH_SIZE = 1000;

    private JdbcBatchUpdaters() {
    }

    public static JdbcBatchUpdater createSplittingUpdater(final JdbcOperations jdbcOperations, final String sql) {
        return createSplittingUpdater(jdbcOperations, sql, DEFAULT_BATCH_SIZE);
    }

    /**
     * An updater that sends a batch each time batchSize argument sets are queued; the caller must
     * still call batchUpdate at the end for the last, partial batch.
     */
    public static JdbcBatchUpdater createSplittingUpdater(final JdbcOperations jdbcOperations, final String sql, final int batchSize) {
        // The same size serves as the list's initial capacity and as the flush threshold, so the
        // list never grows past its first allocation.
        return new SplittingJdbcBatchUpdater(new SimpleJdbcBatchUpdater(jdbcOperations, sql, batchSize), batchSize);
    }
}
