/*
 * Periodically deletes hosts whose last connection is older than the domain tree's timeout plus
 * removal delay. Once started, doStart schedules run on the injected executor: immediately, then
 * 10 units after each run ends. The unit is seconds or minutes, chosen by a PMS property. Each run
 * returns early if autoremoval is disabled; otherwise it computes a cutoff time and deletes
 * matching host ids in batches of up to 100 through DomainTree, running as the service user.
 */
package com.telteno.fspms.service.domain.autoremoval;

import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.common.lang.ThreadUtils;
import com.telteno.common.util.time.TimeSource;
import com.telteno.commons.java.spring.context.AbstractSmartLifecycle;
import com.telteno.commons.java.spring.security.SecurityContextUtils;
import com.telteno.fspms.api.domain.DomainTree;
import com.telteno.fspms.auth.AuthUtils;
import com.telteno.fspms.db.DbOperations;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Component;

@Component
public class DisconnectedHostsRemover extends AbstractSmartLifecycle implements Runnable {

    public static final TimeUnit DEFAULT_POLLING_UNIT = TimeUnit.MINUTES;

    private static final Logger logger = LoggerFactory.getLogger(ClassExtensionsKt.thisClass());

    private final ScheduledExecutorService executor;
    private final DbOperations dbOperations;
    private final TimeSource timeSource;
    private final DomainTree domainTree;

    public DisconnectedHostsRemover(
            ScheduledExecutorService executor,
            DbOperations dbOperations,
            TimeSource timeSource,
            DomainTree domainTree) {
        this.executor = Objects.requireNonNull(executor);
        this.dbOperations = Objects.requireNonNull(dbOperations);
        this.timeSource = Objects.requireNonNull(timeSource);
        this.domainTree = Objects.requireNonNull(domainTree);
    }

    @Override
    protected void doStart() {
        // The polling unit is read once at start, so changing the property takes effect only after
        // a restart. The task is wrapped by ThreadUtils.protect with this class's logger.
        executor.scheduleWithFixedDelay(
                ThreadUtils.protect(this, logger),
                0, 10, getPollingInterval());
    }

    @Override
    public void run() {
        if (!isAutoRemovalEnabled()) {
            logger.debug("Automatic removal of disconnected hosts is disabled");
            return;
        }
        try {
            // Hosts whose last connection is older than this are removed
            long oldestToKeep = timeSource.getTime() - getMaxDisconnectedHostAge();

            int hostCount;
            // Delete in batches of up to 100 hosts until none are left
            do {
                // The select is repeated after every delete, and the loop ends once it returns no
                // ids.
                List<Long> hostIds = dbOperations.queryForList(
                        "SELECT domain_id FROM host_connection_info WHERE last_connection_time < ? LIMIT 100",
                        Long.class,
                        oldestToKeep);
                hostCount = hostIds.size();
                if (hostCount > 0) {
                    // DomainTree.delete runs inside the FSPMS_USER security context.
                    SecurityContextUtils.runAs(AuthUtils.FSPMS_USER, () ->
                            domainTree.delete(hostIds.stream().mapToLong(Long::longValue).toArray()));
                }
            } while (hostCount > 0);
        } catch (DataAccessException e) {
            // Only DataAccessException is caught here; other exceptions leave run.
            logger.error("Cannot delete disconnected hosts", e);
        }

    }

    private boolean isAutoRemovalEnabled() {
        return domainTree.isAutoremovalEnabled();
    }

    private long getMaxDisconnectedHostAge() {
        // Maximum age is the sum of the disconnected-host timeout and the removal delay.
        return domainTree.getDisconnectedHostTimeout() + domainTree.getDisconnectedHostRemovalDelay();
    }

    private TimeUnit getPollingInterval() {
        // A missing value gives minutes because parseBoolean(null) is false. A
        // NullPointerException thrown while reading the property also falls back to minutes.
        try {
            boolean useSecondsUnit = Boolean.parseBoolean(dbOperations.getPmsProperty("fspms.autoremoval.useSecondsUnit"));
            return useSecondsUnit ? TimeUnit.SECONDS : DEFAULT_POLLING_UNIT;
        } catch (NullPointerException e) {
            return DEFAULT_POLLING_UNIT;
        }
    }

}
