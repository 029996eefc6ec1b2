package com.telteno.fspms.service.db;

import com.telteno.fspms.utils.reactive.CurrentEventLoop;

import java.util.Optional;

/**
 * Enum includes all data sources which can be used by jdbc templates.
 * Default data source should be always {@link #CONNECTION_POOL}.
 * Note that jdbc operations by default makes network calls to database therefore they should never
 * run on event loops, some check needs to be done to avoid accident.
 *
 */
public enum PmsDataSource {

    /**
     * The common default connection pool.
     */
    CONNECTION_POOL,

    HOST_IDENTITY_REACTOR_DATA_SOURCE,

    INSTALLATION_VALIDATION_REACTOR_DATA_SOURCE,

    INSTALLATION_RESULT_REACTOR_DATA_SOURCE,

    POLICY_EXPORT_REQUEST_REACTOR_DATA_SOURCE,

    POLICY_EXPORTED_EVENT_REACTOR_DATA_SOURCE,

    ALERT_REACTOR_DATA_SOURCE,

    ALERTS_REACTOR_DATA_SOURCE,

    SCANNING_REPORT_REACTOR_DATA_SOURCE,

    STATUS_REACTOR_DATA_SOURCE,

    UNKNOWN_APPLICATIONS_REACTOR_DATA_SOURCE,

    INSTALLATION_OPERATION_REACTOR_DATA_SOURCE,

    LAST_CONNECTION_TIME_REACTOR_DATA_SOURCE,

    COUNTER_REACTOR_DATA_SOURCE,

    SWUP_UPDATE_CHECK_REACTOR_DATA_SOURCE,

    SWUP_RESOURCE_QUERY_REACTOR_DATA_SOURCE,

    LAST_SWUP_UPDATE_REQUEST_TIME_REACTOR_DATA_SOURCE,

    USER_LAST_SEEN_REACTOR_DATA_SOURCE;

    /**
     * Holds the per-thread override; null means fall back to CONNECTION_POOL. It is thread-bound,
     * so work handed to another thread inside doWithDataSource does not see the override.
     */
    private final static ThreadLocal<PmsDataSource> dataSourceType = new ThreadLocal<>();

    /**
     * Do passed runnable with default data source overwritten by passed {@link PmsDataSource}
     * @param pmsDataSource data source
     * @param runnable runnable that needs to be run
     */
    public static void doWithDataSource(PmsDataSource pmsDataSource, Runnable runnable) {
        // The finally always clears the override, even when the runnable throws, so a pooled
        // thread never keeps a stale data source for its next task. A nested call also clears the
        // outer override on exit rather than restoring it.
        try {
            dataSourceType.set(pmsDataSource);
            runnable.run();
        } finally {
            dataSourceType.remove();
        }
    }

    /**
     * Internal method to retrieve currently set data source.
     * @param currentEventLoop event loop inject to check we are not using jdbc in event loop
     * @return current data source or default
     */
    public static PmsDataSource getPmsDataSource(CurrentEventLoop currentEventLoop) {
        // The event-loop check runs before the lookup, so a JDBC call on an event loop fails fast
        // even when an override is set.
        if (currentEventLoop.inAnyEventLoop()) {
            throw new IllegalStateException("JDBC calls must not be done on event loops");
        }
        return Optional.ofNullable(dataSourceType.get()).orElse(CONNECTION_POOL);
    }

}
