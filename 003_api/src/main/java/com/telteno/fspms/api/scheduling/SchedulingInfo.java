/*
 * Pairs a required SchedulingConfiguration with the last and next execution instants, as an
 * immutable, serializable value.
 */
package com.telteno.fspms.api.scheduling;

import java.io.Serializable;
import java.time.Instant;
import java.util.Objects;

/**
 * Representation of scheduling info available on the server side.
 */
public final class SchedulingInfo
        implements Serializable {

    private static final long serialVersionUID = -601934132033668407L;

    private final SchedulingConfiguration configuration;
    private final Instant lastExecutionTime;
    private final Instant nextExecutionTime;

    public SchedulingInfo( SchedulingConfiguration configuration,
                           Instant lastExecutionTime,
                           Instant nextExecutionTime ) {
        // requireNonNull throws NullPointerException for a missing configuration, so a constructed
        // instance always has one.
        this.configuration = Objects.requireNonNull( configuration );
        // Either instant may be null, and the code does not check that the last instant comes
        // before the next.
        this.lastExecutionTime = lastExecutionTime;
        this.nextExecutionTime = nextExecutionTime;
    }

    public SchedulingConfiguration getConfiguration() {
        return configuration;
    }

    public Instant getLastExecutionTime() {
        return lastExecutionTime;
    }

    public Instant getNextExecutionTime() {
        return nextExecutionTime;
    }

}
