/*
 * Spring lifecycle bean that, once started, runs a periodic cleanup on the injected scheduler.
 * Each run deletes alerts and scanning reports older than the ages the host message service
 * reports, each only when its cleanup is enabled. Stopping the bean shuts the executor down.
 */
package com.telteno.fspms.service.hostmessage;

import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.common.lang.ThreadUtils;
import com.telteno.common.util.concurrent.ExecutorUtils;
import com.telteno.commons.java.spring.context.AbstractSmartLifecycle;
import com.telteno.commons.java.spring.security.SecurityContextUtils;
import com.telteno.fspms.api.hostmessage.HostMessageService;
import com.telteno.fspms.auth.AuthUtils;
import com.google.common.annotations.VisibleForTesting;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service("oldHostMessagesCleaner")
public class OldHostMessagesCleaner extends AbstractSmartLifecycle {

    /**
     * Six hours, which is 21,600,000 ms, used when no rate is configured.
     */
    private static final long DEFAULT_CLEANUP_RATE = TimeUnit.HOURS.toMillis(6);

    private static final Logger logger = LoggerFactory.getLogger(ClassExtensionsKt.thisClass());

    private final HostMessageService hostMessageService;

    private final ScheduledExecutorService executor;

    public OldHostMessagesCleaner(
        HostMessageService hostMessageService,
        ScheduledExecutorService executor) {

        this.hostMessageService = hostMessageService;
        this.executor = executor;
    }

    @Override
    protected void doStart() {
        scheduleCleanup();
    }

    @Override
    protected void doStop() {
        // Shuts down the injected executor itself, not just this bean's task, so nothing else
        // should rely on it after stop.
        ExecutorUtils.shutdownAndWait(executor, 10000L);
    }

    private void scheduleCleanup() {
        // The system property is read in milliseconds at start; Long.getLong returns the default
        // when it is absent or not a number.
        long cleanupRate = Long.getLong("oldHostMessagesCleanupRate", DEFAULT_CLEANUP_RATE);
        // An initial delay of 0 runs the first cleanup at start. A task that throws stops all
        // later fixed-rate runs, so it goes through the protect wrapper with the logger.
        executor.scheduleAtFixedRate(ThreadUtils.protect(this::cleanupOldMessages, logger),
                0, cleanupRate, TimeUnit.MILLISECONDS);
    }

    @VisibleForTesting
    void cleanupOldMessages() {
        // Both cleanups run in one pass; an exception in the first skips the second for that run.
        if (hostMessageService.isAlertsCleanupEnabled()) {
            long days = hostMessageService.getAlertsMaxAge();

            // The delete runs inside the FSPMS_USER security context because the scheduler thread
            // carries no user of its own.
            int deletedRows = SecurityContextUtils.getAs(AuthUtils.FSPMS_USER,
                () -> hostMessageService.deleteAlertsOlderThan(days));

            // Logs only when rows were removed, so idle runs stay silent.
            if (deletedRows > 0) {
                logger.info("{} alert(s) deleted", deletedRows);
            }
        }
        if (hostMessageService.isScanningReportsCleanupEnabled()) {
            long days = hostMessageService.getScanningReportsMaxAge();

            int deletedRows = SecurityContextUtils.getAs(AuthUtils.FSPMS_USER,
                () -> hostMessageService.deleteScanningReportsOlderThan(days));

            if (deletedRows > 0) {
                logger.info("{} scanning report(s) deleted", deletedRows);
            }
        }
    }
}
