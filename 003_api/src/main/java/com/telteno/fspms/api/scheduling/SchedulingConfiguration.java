/*
 * An immutable, serializable pair of a schedule pattern and an enabled flag. SchedulingInfo wraps
 * it together with execution times.
 */
package com.telteno.fspms.api.scheduling;

import java.io.Serializable;

/**
 Configuration of a specific scheduler.

 Represents scheduling information available on the client's side.
 */
public final class SchedulingConfiguration
        implements Serializable {

    private static final long serialVersionUID = -8081381599695067107L;

    /**
     * The pattern is stored as given: the constructor neither parses it nor rejects null.
     */
    private final String schedulePattern;
    private final boolean enabled;

    public SchedulingConfiguration( String schedulePattern,
                                    boolean enabled ) {
        this.schedulePattern = schedulePattern;
        this.enabled = enabled;
    }

    public String getSchedulePattern() {
        return schedulePattern;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
