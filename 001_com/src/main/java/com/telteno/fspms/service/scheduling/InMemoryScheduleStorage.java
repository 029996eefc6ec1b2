/*
 * Holds one job's scheduling state in plain fields for the lifetime of this object, under the same
 * contract as the table-backed storage. A new instance has no schedule or times and is disabled,
 * matching what the table-backed storage returns for a job with no row.
 */
package com.telteno.fspms.service.scheduling;

import com.telteno.fspms.api.scheduling.SchedulingConfiguration;

import java.time.Instant;

public final class InMemoryScheduleStorage implements ScheduleStorage {
    private String schedule;
    private Instant scheduledExecutionTime;
    private Instant lastExecutionTime;
    /**
     * Starts false, so a schedule using this storage never reports a run as due until
     * saveEnabled(true) is called.
     */
    private boolean enabled;

    @Override
    public String loadSchedule() {
        return schedule;
    }

    @Override
    public void saveSchedule(String schedule) {
        this.schedule = schedule;
    }

    @Override
    public Instant loadScheduledExecutionTime() {
        return scheduledExecutionTime;
    }

    @Override
    public void saveNextExecutionTime(Instant scheduledExecutionTime) {
        this.scheduledExecutionTime = scheduledExecutionTime;
    }

    @Override
    public Instant loadLastExecutionTime() {
        return lastExecutionTime;
    }

    @Override
    public void saveLastExecutionTime(Instant lastExecutionTime) {
        this.lastExecutionTime = lastExecutionTime;
    }

    @Override
    public boolean loadEnabled() {
        return enabled;
    }

    @Override
    public void saveEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public SchedulingConfiguration loadConfiguration() {
        return new SchedulingConfiguration(loadSchedule(), loadEnabled());
    }
}
