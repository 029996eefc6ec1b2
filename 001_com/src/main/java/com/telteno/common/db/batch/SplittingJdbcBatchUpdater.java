package com.telteno.common.db.batch;

import java.util.Objects;

/**
 * Flushes the wrapped updater every time batchSize argument sets have been queued, so memory use
 * stays bounded; batchUpdate flushes the rest.
 */
public class SplittingJdbcBatchUpdater implements JdbcBatchUpdater {
    private final JdbcBatchUpdater delegate;
    private final int batchSize;
    private int queued;

    public SplittingJdbcBatchUpdater(final JdbcBatchUpdater delegate, final int batchSize) {
        // A size below 1 is rejected, because the threshold check would then flush on every
        // addArgs.
        if (batchSize < 1) {
            throw new IllegalArgumentException("Batch size must be positive: " + batchSize);
        }
        this.delegate = Objects.requireNonNull(delegate);
        this.batchSize = batchSize;
    }

    @Override
    public void addArgs(final Object... args) {
        delegate.addArgs(args);
        // The flush happens at exactly every batchSize sets. With 1000, batches go out at the
        // 1000th, 2000th and later calls.
        if (++queued >= batchSize) {
            doBatchUpdate();
        }
    }

    @Override
    public void batchUpdate() {
        doBatchUpdate();
    }

    /**
     * Runs the queued part; subclasses may run dependent updates first and then call super.
     */
    protected void doBatchUpdate() {
        delegate.batchUpdate();
        // The count is reset only after the delegate succeeds. After a failure it stays at or
        // above batchSize, so every later addArgs tries to flush again.
        queued = 0;
    }
}
