package com.telteno.common.db.init;

import com.telteno.common.db.init.versioning.UpgradeObserver;

import org.springframework.jdbc.core.JdbcOperations;
import org.springframework.transaction.support.TransactionOperations;

/**
 * A database step written in Java, such as a named step of a DB initializer. An implementation
 * overrides one of the two run methods: the simple one runs inside one transaction opened by the
 * caller; the full one gets no transaction and manages its own through transactionOperations.
 */
public interface JdbcRunnable {

    /**
     * Runs the step on the given connection; by default delegates to the full run method without a
     * transaction.
     */
    default void run(JdbcOperations jdbcOperations) {
        // withoutTransaction runs the callback directly, so each statement commits as the
        // connection's auto-commit setting decides.
        run(jdbcOperations, TransactionOperations.withoutTransaction(), UpgradeObserver.NONE);
    }

    /**
     * By default runs {@link #run(JdbcOperations)} in one transaction.
     */
    default void run(JdbcOperations jdbcOperations, TransactionOperations transactionOperations, UpgradeObserver upgradeObserver) {
        // The two defaults call each other. An implementation that overrides neither recurses
        // until StackOverflowError.
        transactionOperations.executeWithoutResult(status -> run(jdbcOperations));
    }
}
