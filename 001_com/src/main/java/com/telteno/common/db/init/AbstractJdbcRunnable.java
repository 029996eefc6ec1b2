package com.telteno.common.db.init;

import org.springframework.jdbc.core.JdbcOperations;

/**
 * Base of the steps that do all their work in one transaction.
 */
public abstract class AbstractJdbcRunnable implements JdbcRunnable {

    /**
     * Redeclaring this abstract forces subclasses to implement the simple run. The inherited full
     * run then wraps it in a transaction, and the two defaults cannot call each other.
     */
    @Override
    public abstract void run(JdbcOperations jdbcOperations);

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
