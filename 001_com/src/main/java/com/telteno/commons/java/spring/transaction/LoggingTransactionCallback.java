package com.telteno.commons.java.spring.transaction;

import java.util.Objects;

import org.slf4j.Logger;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;

/**
 * Runs the wrapped callback and logs any exception it throws as an error of the named action
 * before passing the exception on, so the transaction is still rolled back.
 */
public class LoggingTransactionCallback<T> implements TransactionCallback<T> {
    private final Logger logger;
    private final String action;
    private final TransactionCallback<T> callback;

    /**
     * @param action what the callback does, e.g. "creating user"; used in the log message
     */
    public LoggingTransactionCallback(final Logger logger, final String action, final TransactionCallback<T> callback) {
        // Null arguments fail here at construction, not later when the first error is logged.
        this.logger = Objects.requireNonNull(logger);
        this.action = Objects.requireNonNull(action);
        this.callback = Objects.requireNonNull(callback);
    }

    @Override
    public T doInTransaction(final TransactionStatus status) {
        try {
            return callback.doInTransaction(status);
        } catch (RuntimeException | Error e) {
            // The exception after the placeholder argument is logged by SLF4J with its stack
            // trace, e.g. "Error while creating user".
            logger.error("Error while {}", action, e);
            // Rethrown unchanged so the transaction template rolls back and the caller sees the
            // original exception.
            throw e;
        }
    }
}
