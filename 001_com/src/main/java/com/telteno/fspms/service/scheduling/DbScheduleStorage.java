/*
 * Keeps the scheduling state of one named job in a single scheduled_jobs row keyed by job_name.
 * Each save updates only its own column and, when no row exists yet, inserts one holding just that
 * column and the job name, so the first save of any field creates the row. Times are stored as
 * epoch milliseconds; a job without a row loads as null times, a null schedule and disabled.
 */
package com.telteno.fspms.service.scheduling;

import com.telteno.common.db.JdbcUtils;
import com.telteno.fspms.api.scheduling.SchedulingConfiguration;
import com.telteno.fspms.db.DbOperations;

import java.time.Instant;
import java.util.Objects;

public final class DbScheduleStorage implements ScheduleStorage {
    private final DbOperations dbOperations;
    private final String scheduledJobName;

    public DbScheduleStorage(DbOperations dbOperations, String scheduledJobName) {
        // Both are required up front because every statement is bound to this job name.
        this.dbOperations = Objects.requireNonNull(dbOperations);
        this.scheduledJobName = Objects.requireNonNull(scheduledJobName);
    }

    @Override
    public String loadSchedule() {
        // FOR UPDATE locks the job's row until the surrounding transaction ends, so another
        // transaction doing this read waits; it is the only locking read in this class.
        return JdbcUtils.queryForOptional(
                dbOperations,
                "SELECT schedule FROM scheduled_jobs WHERE job_name=? FOR UPDATE",
                String.class,
                scheduledJobName
        ).orElse(null);
    }

    @Override
    public void saveSchedule(String schedule) {
        int updatedRowsCount = dbOperations.update("UPDATE scheduled_jobs SET schedule=? WHERE job_name=?", schedule, scheduledJobName);
        // Zero updated rows means the job has no row yet; columns not named in the insert get
        // their table defaults.
        if (updatedRowsCount == 0) {
            dbOperations.update("INSERT INTO scheduled_jobs (schedule, job_name) VALUES (?, ?)", schedule, scheduledJobName);
        }
    }

    @Override
    public Instant loadScheduledExecutionTime() {
        return JdbcUtils.queryForOptional(
                dbOperations,
                "SELECT next_execution_time FROM scheduled_jobs WHERE job_name=?",
                Long.class,
                scheduledJobName
        ).map(Instant::ofEpochMilli).orElse(null);
    }

    @Override
    public void saveNextExecutionTime(Instant dateTime) {
        // A null instant is bound as SQL NULL, clearing the stored time; otherwise milliseconds
        // since the epoch are written.
        Long nextExecutionTimestamp = dateTime != null ? dateTime.toEpochMilli() : null;
        int updatedRowsCount = dbOperations.update("UPDATE scheduled_jobs SET next_execution_time=? WHERE job_name=?", nextExecutionTimestamp, scheduledJobName);
        if (updatedRowsCount == 0) {
            dbOperations.update("INSERT INTO scheduled_jobs (next_execution_time, job_name) VALUES (?, ?)", nextExecutionTimestamp, scheduledJobName);
        }
    }

    @Override
    public Instant loadLastExecutionTime() {
        return JdbcUtils.queryForOptional(
                dbOperations,
                "SELECT last_execution_time FROM scheduled_jobs WHERE job_name=?",
                Long.class,
                scheduledJobName
        ).map(Instant::ofEpochMilli).orElse(null);
    }

    @Override
    public void saveLastExecutionTime(Instant dateTime) {
        Long nextExecutionTimestamp = dateTime != null ? dateTime.toEpochMilli() : null;
        int updatedRowsCount = dbOperations.update("UPDATE scheduled_jobs SET last_execution_time=? WHERE job_name=?", nextExecutionTimestamp, scheduledJobName);
        if (updatedRowsCount == 0) {
            dbOperations.update("INSERT INTO scheduled_jobs(last_execution_time, job_name) VALUES(?, ?)", nextExecutionTimestamp, scheduledJobName);
        }
    }

    @Override
    public boolean loadEnabled() {
        // A job without a row counts as disabled.
        return JdbcUtils.queryForOptional(
                dbOperations,
                "SELECT enabled FROM scheduled_jobs WHERE job_name=?",
                Boolean.class,
                scheduledJobName
        ).orElse(false);
    }

    @Override
    public void saveEnabled(boolean enabled) {
        int updatedRowsCount = dbOperations.update("UPDATE scheduled_jobs SET enabled=? WHERE job_name=?", enabled, scheduledJobName);
        if (updatedRowsCount == 0) {
            dbOperations.update("INSERT INTO scheduled_jobs (enabled, job_name) VALUES (?, ?)", enabled, scheduledJobName);
        }
    }

    @Override
    public SchedulingConfiguration loadConfiguration() {
        // Runs two queries; the schedule query takes the row lock, so within one transaction the
        // flag is read after the row is locked.
        return new SchedulingConfiguration(loadSchedule(), loadEnabled());
    }
}
