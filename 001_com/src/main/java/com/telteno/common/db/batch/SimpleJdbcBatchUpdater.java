package com.telteno.common.db.batch;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcOperations;

/**
 * Keeps every queued argument set in memory until batchUpdate, which sends them all in one batch.
 */
public class SimpleJdbcBatchUpdater implements JdbcBatchUpdater {
    private final JdbcOperations jdbcOperations;
    private final String sql;
    private final List<Object[]> batchArgs;

    public SimpleJdbcBatchUpdater(final JdbcOperations jdbcOperations, final String sql) {
        // 16 is only the initial capacity. The list grows without limit and nothing is sent before
        // batchUpdate.
        this(jdbcOperations, sql, 16);
    }

    /**
     * @param expectedBatchSize initial capacity of the argument list
     */
    public SimpleJdbcBatchUpdater(final JdbcOperations jdbcOperations, final String sql, final int expectedBatchSize) {
        this.jdbcOperations = Objects.requireNonNull(jdbcOperations);
        this.sql = Objects.requireNonNull(sql);
        this.batchArgs = new ArrayList<>(expectedBatchSize);
    }

    @Override
    public void addArgs(final Object... args) {
        // The args array is stored as passed, not copied. Changing it before batchUpdate changes
        // what is sent.
        batchArgs.add(args);
    }

    @Override
    public void batchUpdate() {
        if (!batchArgs.isEmpty()) {
            jdbcOperations.batchUpdate(sql, batchArgs);
            // The list is cleared only after the batch returns. If it throws, the same arguments
            // stay queued and the next call sends them again.
            batchArgs.clear();
        }
    }
}
