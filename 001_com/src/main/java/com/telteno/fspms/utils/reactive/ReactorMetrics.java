/*
 * Holds two global Micrometer counters, "db.reactor.emitted" and "db.reactor.backpressured", and
 * hands out callbacks that increment them.
 */
package com.telteno.fspms.utils.reactive;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Metrics;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.slf4j.Logger;

public abstract class ReactorMetrics {

    public static final Counter emittedCounter = Metrics.counter("db.reactor.emitted");
    public static final Counter backpressuredCounter = Metrics.counter("db.reactor.backpressured");

    public static <T> Consumer<T> incEmitted() {
        return t -> emittedCounter.increment();
    }

    /**
     * Matches the shape of Reactor.onBackpressure; the event and the logger are ignored, and each
     * call adds one.
     */
    public static <T> BiConsumer<T, Logger> incBackpressured() {
        return (t, l) -> backpressuredCounter.increment();
    }

}
