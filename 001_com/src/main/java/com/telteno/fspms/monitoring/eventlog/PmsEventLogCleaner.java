/*
 * Prunes the event log on each scheduled run in two passes. The first pass deletes events older
 * than maxAge; the second deletes the oldest events beyond maxRowsCount. Both repository calls run
 * as the FSPMS system user via SecurityContextUtils, and the class-level transaction provides the
 * existing transaction the repository requires.
 */
package com.telteno.fspms.monitoring.eventlog;

import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.commons.java.spring.security.SecurityContextUtils;
import com.telteno.fspms.auth.AuthUtils;

import java.time.Clock;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class PmsEventLogCleaner {
    public static final long DEFAULT_MAX_AGE = TimeUnit.DAYS.toMillis(30);
    private static final long DEFAULT_MAX_ROWS_COUNT = 50_000;
    private static final Logger logger = LoggerFactory.getLogger(ClassExtensionsKt.thisClass());

    /**
     * Both limits are read from JVM system properties when the bean is created, not from Spring
     * configuration; the defaults are 30 days and 50 000 rows.
     */
    private final long maxAge = Long.getLong("pmsEventLogMaxAge", DEFAULT_MAX_AGE);
    private final long maxRowsCount = Long.getLong("pmsEventLogMaxRowsCount", DEFAULT_MAX_ROWS_COUNT);

    private final PmsEventLogRepository eventLogRepository;
    private final Clock clock;

    public PmsEventLogCleaner(PmsEventLogRepository eventLogRepository, Clock clock) {
        this.eventLogRepository = eventLogRepository;
        this.clock = clock;
    }

    @Scheduled(fixedRateString = "${pmsEventLogCleanupRate:86400000}")
    public void cleanupEvents() {
        // For example, with the default 30 days, events at or before now minus 2 592 000 000 ms
        // are removed.
        long thresholdTime = clock.millis() - maxAge;
        int deletedOldRows = SecurityContextUtils.getAs(AuthUtils.FSPMS_USER,
                () -> eventLogRepository.deleteEventsOlderThan(thresholdTime));
        if (deletedOldRows > 0) {
            // Duration.toDays truncates, so a maxAge under one day is logged as 0 days.
            long days = Duration.ofMillis(maxAge).toDays();
            logger.info(
                    "{} pms event(s) deleted that are older than {} day(s)",
                    deletedOldRows, days
            );
        }

        // Runs after the age pass, so the row limit applies to the events that remain.
        int deletedExcessiveRows = SecurityContextUtils.getAs(AuthUtils.FSPMS_USER,
                () -> eventLogRepository.deleteExtraRows(maxRowsCount));
        if (deletedExcessiveRows > 0) {
            logger.info(
                    "{} excessive pms event(s) deleted, the limit is {}",
                    deletedExcessiveRows, maxRowsCount
            );
        }
    }
}
