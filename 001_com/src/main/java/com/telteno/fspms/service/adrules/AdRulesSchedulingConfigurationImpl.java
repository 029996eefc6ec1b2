/*
 * Schedules the periodic batch run of Active Directory rules on a single-thread executor whose
 * tasks run as the system user. The lifecycle's doStart schedules the first run with no delay, and
 * doStop shuts the executor down. The rate comes from a JVM system property if one is set,
 * otherwise from the stored property, and otherwise from the 30-minute default. Saving a new rate
 * stores it and replaces the current schedule.
 */
package com.telteno.fspms.service.adrules;

import com.telteno.common.lang.LongUtils;
import com.telteno.common.lang.ThreadUtils;
import com.telteno.common.util.concurrent.ExecutorUtils;
import com.telteno.commons.java.spring.context.AbstractSmartLifecycle;
import com.telteno.fspms.api.adrules.AdRulesSchedulingConfiguration;
import com.telteno.fspms.auth.AuthUtils;
import com.telteno.fspms.db.DbOperations;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.concurrent.DelegatingSecurityContextScheduledExecutorService;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Controls AD rules processing schedule
 */
@Service("adRulesSchedulingConfiguration")
@Transactional
public class AdRulesSchedulingConfigurationImpl extends AbstractSmartLifecycle
        implements AdRulesSchedulingConfiguration {
    /** Execution rate setting */
    public static final String AD_RULES_EXECUTION_RATE = "fspms.ad.rulesExecutionRate";

    /** Default execution rate */
    public static final long DEFAULT_EXECUTION_RATE = 30 * 60 * 1000L;

    private static final Logger logger = LoggerFactory.getLogger("activeDirectoryRules");

    private final DbOperations dbOperations;

    private final AdRulesRunnerImpl rulesRunner;

    /**
     * Being single-threaded means two batches never overlap, even right after a reschedule.
     */
    private final ScheduledExecutorService scheduler;

    /**
     * The task currently scheduled; it is replaced on each call to scheduleExecution.
     */
    private ScheduledFuture<?> future;

    @Inject
    public AdRulesSchedulingConfigurationImpl(DbOperations dbOperations,
            AdRulesRunnerImpl rulesRunner) {
        this(dbOperations, rulesRunner, createScheduler());
    }

    private static ScheduledExecutorService createScheduler() {
        // Each task runs under a security context that is already authenticated as FSPMS_USER,
        // rather than with whatever context the scheduling thread has.
        SecurityContext securityContext = SecurityContextHolder.createEmptyContext();
        securityContext.setAuthentication(AuthUtils.FSPMS_USER);
        return new DelegatingSecurityContextScheduledExecutorService(
                Executors.newSingleThreadScheduledExecutor(), securityContext);
    }

    @VisibleForTesting
    AdRulesSchedulingConfigurationImpl(
            DbOperations dbOperations,
            AdRulesRunnerImpl rulesRunner,
            ScheduledExecutorService scheduler) {
        this.dbOperations = dbOperations;
        this.rulesRunner = rulesRunner;
        this.scheduler = scheduler;
    }

    @Override
    public void saveExecutionRate(long value) {
        // Zero and negative values are rejected before anything is stored, because
        // scheduleAtFixedRate does not accept a period that is not positive.
        if (value <= 0) {
            throw new IllegalArgumentException();
        }

        // Stored as a decimal string, for example "600000" for a ten-minute rate.
        dbOperations.updatePmsProperties(ImmutableMap.of(AD_RULES_EXECUTION_RATE, Long.toString(value)));
        rescheduleRulesExecution();
    }

    @Override
    @Transactional(readOnly = true)
    public long loadExecutionRate() {
        String value = dbOperations.getPmsProperty(AD_RULES_EXECUTION_RATE);

        // Both a missing value and an unparsable value fall back to 1,800,000 ms.
        return value != null ? LongUtils.parseLongIfValid(value, DEFAULT_EXECUTION_RATE) : DEFAULT_EXECUTION_RATE;
    }

    @Override
    protected void doStart() {
        scheduleExecution();
    }

    @Override
    protected void doStop() {
        // Waits for a batch that is already running, for at most the given timeout.
        ExecutorUtils.shutdownAndWait(scheduler, 10000);
    }

    private void rescheduleRulesExecution() {
        // cancel(false) lets a batch that is already running finish; because the executor has one
        // thread, the new schedule's first run waits until that batch is done.
        future.cancel(false);
        scheduleExecution();
    }

    private void scheduleExecution() {
        long executionRate = getOverriddenExecutionRate();
        // A value of 0 means no usable override, so the rate is read from the stored property
        // instead.
        if (executionRate == 0) {
            executionRate = loadExecutionRate();
        }

        // The first run starts at once, and later runs follow every executionRate milliseconds. An
        // exception thrown out of a fixed-rate task would suppress all later runs, and the task is
        // passed through ThreadUtils.protect with the logger.
        future = scheduler.scheduleAtFixedRate(
                ThreadUtils.protect(() -> rulesRunner.runRules(), logger),
                0, executionRate, TimeUnit.MILLISECONDS);
    }

    /**
     * Returns the execution rate overridden in system properties, or zero if it is not set.
     */
    private long getOverriddenExecutionRate() {
        // For example, -DactiveDirectoryRulesExecutionRate=60000 gives a one-minute rate
        // regardless of the stored value.
        String value = System.getProperty("activeDirectoryRulesExecutionRate");
        return value != null ? LongUtils.parseLongIfValid(value, 0) : 0;
    }
}
