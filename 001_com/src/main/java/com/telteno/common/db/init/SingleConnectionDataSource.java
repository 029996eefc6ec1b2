/*
 * Callers share one connection guarded by Spring's single-connection data source, and
 * getConnection is synchronized, so threads take turns. With validation on, a connection idle for
 * more than 500 ms is checked with isValid. A broken one is reset and reopened, and each new
 * physical connection passes through prepareConnection. The builder only gathers settings, and
 * build rejects a missing URL.
 */
package com.telteno.common.db.init;

import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands out one shared physical connection whose close() does nothing; {@link #close()} closes it
 * for real. With validateAndReconnect, a connection left unused for a while is checked before it is
 * handed out and replaced by a new one if it no longer works.
 */
public class SingleConnectionDataSource extends org.springframework.jdbc.datasource.SingleConnectionDataSource implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(SingleConnectionDataSource.class);
    private static final int VALIDATION_TIMEOUT_SECONDS = 5;
    /**
     * A connection used within this many milliseconds is handed out again without a check.
     */
    private static final long VALIDATION_BYPASS_MILLIS = 500L;

    private final boolean validateAndReconnect;
    private final Integer transactionIsolation;
    /**
     * Starts at 0, so with validation on, the first getConnection always checks the connection,
     * since now minus 0 is far above 500.
     */
    private long lastUseMillis;

    private SingleConnectionDataSource(final Builder builder) {
        setSuppressClose(true);
        setUrl(builder.url);
        setUsername(builder.username);
        setPassword(builder.password);
        // Without a driver class name, the JDBC driver is found from the URL.
        if (builder.driverClassName != null) {
            setDriverClassName(builder.driverClassName);
        }
        this.validateAndReconnect = builder.validateAndReconnect;
        this.transactionIsolation = builder.transactionIsolation;
    }

    @Override
    public synchronized Connection getConnection() throws SQLException {
        Connection connection = super.getConnection();
        final long now = System.currentTimeMillis();
        // The cheap checks come first, so isValid, which can wait up to 5 seconds, runs only when
        // needed. For example, with a last use at 1000 ms, a call at 1400 ms skips the check (400
        // ≤ 500) and a call at 1600 ms makes it.
        if (validateAndReconnect && now - lastUseMillis > VALIDATION_BYPASS_MILLIS && !connection.isValid(VALIDATION_TIMEOUT_SECONDS)) {
            logger.warn("Database connection to {} is no longer valid, reconnecting", getUrl());
            // Closes and drops the dead connection, so the next super.getConnection opens and
            // prepares a fresh one.
            resetConnection();
            connection = super.getConnection();
        }
        // Set on every handout, even after a reconnect, so a burst of calls within 500 ms of each
        // other is never checked.
        lastUseMillis = now;
        return connection;
    }

    @Override
    protected void prepareConnection(final Connection connection) throws SQLException {
        super.prepareConnection(connection);
        // Runs for each newly opened physical connection, so a reconnected one gets the same
        // isolation level again.
        if (transactionIsolation != null) {
            connection.setTransactionIsolation(transactionIsolation);
        }
    }

    /**
     * Closes the physical connection.
     */
    @Override
    public void close() {
        destroy();
    }

    public static final class Builder {
        private String url;
        private String username;
        private String password;
        private String driverClassName;
        private boolean validateAndReconnect;
        private Integer transactionIsolation;

        private Builder() {
        }

        public static Builder singleConnectionDataSource() {
            return new Builder();
        }

        public Builder url(final String url) {
            this.url = url;
            return this;
        }

        public Builder username(final String username) {
            this.username = username;
            return this;
        }

        public Builder password(final String password) {
            this.password = password;
            return this;
        }

        public Builder driverClassName(final String driverClassName) {
            this.driverClassName = driverClassName;
            return this;
        }

        public Builder validateAndReconnect() {
            this.validateAndReconnect = true;
            return this;
        }

        /**
         * @param transactionIsolation one of the Connection.TRANSACTION_* levels
         */
        public Builder transactionIsolation(final int transactionIsolation) {
            this.transactionIsolation = transactionIsolation;
            return this;
        }

        public SingleConnectionDataSource build() {
            // Only the URL is required; username, password and isolation may stay null.
            if (url == null) {
                throw new IllegalStateException("JDBC URL is not set");
            }
            return new SingleConnectionDataSource(this);
        }
    }
}
