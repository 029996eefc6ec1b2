/*
 * Load and save access to one job's schedule pattern, enabled flag and next and last execution
 * times; loadConfiguration bundles the pattern with the flag.
 */
package com.telteno.fspms.service.scheduling;

import com.telteno.fspms.api.scheduling.SchedulingConfiguration;

import java.time.Instant;

public interface ScheduleStorage {
    String loadSchedule();

    void saveSchedule(String schedule);

    Instant loadScheduledExecutionTime();

    void saveNextExecutionTime(Instant dateTime);

    Instant loadLastExecutionTime();

    void saveLastExecutionTime(Instant dateTime);

    boolean loadEnabled();

    void saveEnabled(boolean enabled);

    SchedulingConfiguration loadConfiguration();
}
