/*
 * Turns a cumulative counter into increments: each delta call compares the current reading with
 * the last reading at which the value changed.
 */
package com.telteno.fspms.monitoring;

import com.telteno.fspms.api.monitoring.Measurement;

import io.micrometer.core.instrument.Counter;

import java.time.Clock;
import java.util.function.Supplier;

public class CounterIncrements {

    private final Supplier<Double> counter;
    private final Clock clock;
    private volatile Measurement<Double> previousValue;

    public CounterIncrements(Counter counter, Clock clock) {
        this(counter::count, clock);
    }

    public CounterIncrements(Supplier<Double> counter, Clock clock) {
        this.counter = counter;
        this.clock = clock;
        previousValue = takeMeasurement();
    }

    public Measurement<Double> delta() {
        Measurement<Double> newValue = takeMeasurement();
        if (previousValue.getValue().doubleValue() != newValue.getValue().doubleValue()) {
            // The increment is stamped with the time of the previous change; readings of 5 at
            // t=1000 and 8 at t=3000 give (1000, 3), and (3000, 8) becomes the new baseline.
            Measurement<Double> delta = new Measurement<>(previousValue.getTimestamp(), newValue.getValue() - previousValue.getValue());
            previousValue = newValue;
            return delta;
        }
        // An unchanged counter keeps the old baseline, so the timestamp shows since when it has
        // been idle.
        return new Measurement<>(previousValue.getTimestamp(), 0d);
    }

    private Measurement<Double> takeMeasurement() {
        return new Measurement<>(clock.millis(), counter.get());
    }

}
