package com.telteno.fspms.service.scheduling;

import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.common.lang.LongUtils;
import com.telteno.common.lang.ThreadUtils;

import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Periodically polls a schedule and executes a task when its time has come.
 * The check period in minutes is read from the "scheduledTasksCheckPeriod" system property.
 */
@Component
public final class ScheduledExecutor {
    private final static Logger logger = LoggerFactory.getLogger(ClassExtensionsKt.thisClass());

    private final ScheduledExecutorService scheduledExecutor;
    private final long initialDelay;
    private final long period;
    private final TimeUnit timeUnit;

    /**
     * Polling starts after 5 minutes and repeats every period minutes.
     */
    public ScheduledExecutor(ScheduledExecutorService scheduledExecutor) {
        this.scheduledExecutor = scheduledExecutor;
        this.initialDelay = 5;
        this.period = getScheduledTasksCheckPeriod();
        this.timeUnit = TimeUnit.MINUTES;
    }

    private long getScheduledTasksCheckPeriod() {
        // Falls back to 30 minutes when the property is absent or unparsable.
        return LongUtils.parseLongIfValid(System.getProperty("scheduledTasksCheckPeriod"), 30);
    }

    public ScheduledFuture<?> execute(Runnable task, Schedule schedule) {
        Objects.requireNonNull(task);
        Objects.requireNonNull(schedule);
        // A plain Runnable is treated as always successful, so the schedule always advances after
        // it runs.
        StatusTask statusTask = () -> {
            task.run();
            return true;
        };
        return execute0(statusTask, schedule);
    }

    public ScheduledFuture<?> execute(StatusTask task, Schedule schedule) {
        Objects.requireNonNull(task);
        Objects.requireNonNull(schedule);
        return execute0(task, schedule);
    }

    private ScheduledFuture<?> execute0(StatusTask task, Schedule schedule) {
        // At fixed rate, a polling run that takes longer than the period delays the next one; runs
        // of one task never overlap.
        return scheduledExecutor.scheduleAtFixedRate(
                preparePollingTask(task, schedule), initialDelay, period, timeUnit);
    }

    /**
     * Run polling task to check if schedule has come and if so, execute a task.
     * If task completed successfully, update last successful execution time in the schedule.
     */
    Runnable preparePollingTask(StatusTask task, Schedule schedule) {
        // On failure the schedule is not advanced, so the task is retried on the next poll.
        Runnable pollingTask = () -> {
            if (schedule.timeHasCome()) {
                boolean completeSuccessfully = task.run();
                if (completeSuccessfully) {
                    schedule.notifyExecutionComplete();
                }
            }
        };

        // Wrapped with the logger because an exception escaping a scheduleAtFixedRate task would
        // cancel all later runs.
        return ThreadUtils.protect(pollingTask, logger);
    }
}
