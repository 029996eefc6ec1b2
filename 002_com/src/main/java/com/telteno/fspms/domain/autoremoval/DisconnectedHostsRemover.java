/*
 * Periodically deletes hosts from the domain tree whose last connection is older than the
 * disconnected-host timeout plus the removal delay, both read from the domain tree on each pass.
 * doStart schedules run on the injected executor. The first run is immediate, and each later run
 * starts 10 units after the previous one finishes; the unit comes from a PMS property. Each run
 * checks the auto-removal switch, selects the stale host ids with one query and passes them to
 * DomainTree.delete in a single call, under a temporary internal-role authentication.
 */
package com.telteno.fspms.domain.autoremoval;

import com.telteno.common.lang.AssertUtils;
import com.telteno.common.lang.ClassUtils;
import com.telteno.common.lang.LongUtils;
import com.telteno.common.lang.ThreadUtils;
import com.telteno.common.util.time.TimeSource;
import com.telteno.commons.java.spring.context.AbstractSmartLifecycle;
import com.telteno.fspms.api.domain.DomainTree;
import com.telteno.fspms.api.users.Users;
import com.telteno.fspms.db.DbOperations;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.SingleColumnRowMapper;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Removes hosts inactive for more than "delay after timestamp expired".
 */
public final class DisconnectedHostsRemover extends AbstractSmartLifecycle implements
        Runnable {

    /**
     * Time units in which the period for checking should be expressed.
     */
    public static final TimeUnit DEFAULT_POLLING_UNIT = TimeUnit.MINUTES;

    /**
     * Instance logger, also used by the anonymous exception handler in doStart.
     */
    private final Logger logger = LoggerFactory.getLogger(ClassUtils.thisClass());

    private final ScheduledExecutorService executor;
    private final DbOperations dbOperations;
    private final TimeSource timeSource;

    private final DomainTree domainTree;

    public DisconnectedHostsRemover(
            final ScheduledExecutorService executor,
            final DbOperations dbOperations,
            final TimeSource timeSource,
            final DomainTree domainTree) {

        // Fails fast at construction, so run and doStart can use these collaborators without null
        // checks.
        AssertUtils.checkParamIsNotNull(executor);
        AssertUtils.checkParamIsNotNull(dbOperations);
        AssertUtils.checkParamIsNotNull(timeSource);
        AssertUtils.checkParamIsNotNull(domainTree);

        this.executor = executor;
        this.dbOperations = dbOperations;
        this.timeSource = timeSource;

        this.domainTree = domainTree;
    }

    @SuppressWarnings("synthetic-access")
    protected void doStart() {
        // The task is wrapped by ThreadUtils.protect with a handler that logs every Throwable it
        // receives as an internal error. getPollingInterval is read only once here, so changing
        // the unit property takes effect only when the lifecycle starts again.
        this.executor.scheduleWithFixedDelay(
                ThreadUtils.protect(this, new Thread.UncaughtExceptionHandler() {

                    @Override
                    public void uncaughtException(final Thread t, final Throwable e) {
                        logger.error("Internal error", e);
                    }
                }),
                0, // start right away
                10, // when done do the task again after 10 polling units
                getPollingInterval());
    }

    @Override
    public void run() {
        // The switch is re-read on every run, so auto-removal can be turned on or off without
        // rescheduling.
        if (!isAutoRemovalEnabled()) {
            logger.debug("Automatic removal of disconnected hosts is disabled");
            return;
        }

        try {
            // For example, if the time is 1,000,000, the timeout is 60,000 and the delay is
            // 240,000, then oldestToKeep is 700,000, and only hosts whose last_connection_time is
            // strictly below 700,000 are selected.
            final long oldestToKeep = timeSource.getTime() - this.getMaxDisconnectedHostAge();
            final List<Long> hostIdList =
                    dbOperations.query(
                            "SELECT id FROM domain_tree WHERE last_connection_time < ?",
                            new SingleColumnRowMapper<Long>(Long.class),
                            LongUtils.asLong(oldestToKeep));
            final int hostCount = hostIdList.size();
            // With no stale hosts, the security context is left untouched and delete is not
            // called.
            if (hostCount > 0) {
                final long[] hostIds = new long[hostCount];

                for (int i = 0; i < hostCount; i++) {
                    hostIds[i] = hostIdList.get(i).longValue();
                }

                // The previous authentication, which may be null, is kept so the executor thread's
                // security context can be put back after the delete.
                final Authentication oldAuthentication = SecurityContextHolder.getContext().getAuthentication();
                try {
                    // The delete runs as the "fspms" principal with the internal user role for the
                    // duration of this call only.
                    SecurityContextHolder
                            .getContext()
                            .setAuthentication(
                                    new UsernamePasswordAuthenticationToken("fspms", "",
                                            Users.INTERNAL_USER_ROLE));
                    domainTree.delete(hostIds);
                } finally {
                    // The previous authentication is restored even if delete throws, so a reused
                    // pool thread does not keep the internal-role authentication.
                    SecurityContextHolder.getContext().setAuthentication(oldAuthentication);
                }
            }
        } catch (final DataAccessException e) {
            // Only data-access failures are logged here, and the next scheduled run tries again;
            // any other exception propagates out to the protect wrapper.
            logger.error("Cannot delete disconnected hosts", e);
        }
    }

    private boolean isAutoRemovalEnabled() {
        return this.domainTree.isAutoremovalEnabled();
    }

    private long getMaxDisconnectedHostAge() {
        // The two domain-tree settings are added, so a host must be past both the timeout and the
        // removal delay before it is removed.
        return domainTree.getDisconnectedHostTimeout()
                + domainTree.getDisconnectedHostRemovalDelay();
    }

    /**
     * @return Return the time unit to be used when scheduling the periodic
     *         removal.
     */
    private TimeUnit getPollingInterval() {
        try {
            // Only the value "true" (ignoring case) selects seconds; any other value selects
            // minutes.
            final boolean useSecondsUnit = Boolean.parseBoolean(dbOperations.getPmsProperty("fspms.autoremoval.useSecondsUnit"));
            return useSecondsUnit ? TimeUnit.SECONDS : DEFAULT_POLLING_UNIT;
        } catch (final NullPointerException e) {
            // When the property lookup throws a NullPointerException, minutes are used as well.
            return DEFAULT_POLLING_UNIT;
        }
    }

}
