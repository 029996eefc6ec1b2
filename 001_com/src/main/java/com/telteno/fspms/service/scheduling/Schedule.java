/*
 * Answers whether a run is due, records a completed run, and applies new configuration.
 */
package com.telteno.fspms.service.scheduling;

import com.telteno.fspms.api.scheduling.SchedulingConfiguration;

public interface Schedule {
    boolean timeHasCome();

    void notifyExecutionComplete();

    void updateSchedule(SchedulingConfiguration schedulingConfigurationDto);
}
