/*
 * Decides whether a stored job is due and keeps its next execution time current. State lives in a
 * ScheduleStorage, next times come from SchedulingCalendar, and each public method runs its reads
 * and writes inside one transaction from TransactionOperations. timeHasCome is polled; after a
 * successful run notifyExecutionComplete computes the next time from the stored pattern and
 * records the last run; updateSchedule stores a new pattern and flag and recomputes. A disabled
 * job gets its next time cleared.
 */
package com.telteno.fspms.service.scheduling;

import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.common.util.time.DateUtils;
import com.telteno.commons.java.spring.transaction.LoggingTransactionCallback;
import com.telteno.fspms.api.scheduling.SchedulingConfiguration;

import java.time.Clock;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionOperations;

public final class StorageBasedSchedule implements Schedule {
    private final static Logger logger = LoggerFactory.getLogger(ClassExtensionsKt.thisClass());

    private final ScheduleStorage scheduleStorage;
    private final SchedulingCalendar schedulingCalendar;
    private final TransactionOperations tx;
    private final Clock clock;

    public StorageBasedSchedule(SchedulingCalendar schedulingCalendar, ScheduleStorage scheduleStorage,
                                TransactionOperations tx, Clock clock) {
        this.schedulingCalendar = schedulingCalendar;
        this.scheduleStorage = scheduleStorage;
        this.tx = tx;
        this.clock = clock;
    }

    @Override
    public boolean timeHasCome() {
        // The enabled flag is read first and short-circuits, so a disabled job's time is never
        // loaded; the current time comes from the injected clock.
        return tx.execute(
                new LoggingTransactionCallback<>(
                        logger,
                        "Check time has come",
                        (TransactionStatus status) -> scheduleStorage.loadEnabled()
                                && timeHasCome(Instant.ofEpochMilli(clock.millis()), scheduleStorage.loadScheduledExecutionTime())
                )
        );
    }

    @Override
    public void notifyExecutionComplete() {
        tx.execute(
                new LoggingTransactionCallback<>(
                        logger,
                        "Execution complete",
                        status -> {
                            // Recomputes from the current clock, not from the previous slot, so
                            // missed slots are not replayed; a job disabled meanwhile gets its
                            // next time cleared.
                            calculateAndSaveNextExecutionTime(scheduleStorage.loadEnabled());
                            scheduleStorage.saveLastExecutionTime(Instant.now());

                            return (Void) null;
                        }
                )
        );
    }

    @Override
    public void updateSchedule(SchedulingConfiguration schedule) {
        Objects.requireNonNull(schedule);

        tx.execute(
                new LoggingTransactionCallback<>(
                        logger,
                        "Update schedule",
                        status -> {
                            // The pattern must be saved before the recalculation because it reads
                            // the pattern back from storage.
                            scheduleStorage.saveEnabled(schedule.isEnabled());
                            scheduleStorage.saveSchedule(schedule.getSchedulePattern());
                            calculateAndSaveNextExecutionTime(schedule.isEnabled());

                            return null;
                        }
                )
        );
    }

    private void calculateAndSaveNextExecutionTime(boolean recalculateNextExecutionTime) {
        if (recalculateNextExecutionTime) {
            ZonedDateTime nextSendTime = schedulingCalendar.nextSendTime(
                    DateUtils.getZonedDateTime(clock.millis()),
                    scheduleStorage.loadSchedule()
            );
            // a missing or malformed schedule yields no next execution time
            scheduleStorage.saveNextExecutionTime(nextSendTime != null ? nextSendTime.toInstant() : null);
        } else {
            scheduleStorage.saveNextExecutionTime(null);
        }
    }

    /**
     * Due when the current time is at or after the scheduled one; e.g. scheduled 10:00, polled at
     * 10:00 gives true, and a null scheduled time never does.
     */
    static boolean timeHasCome(Instant currentTime, Instant scheduledTime) {
        Objects.requireNonNull(currentTime);

        return scheduledTime != null && (currentTime.equals(scheduledTime) || currentTime.isAfter(scheduledTime));
    }
}
