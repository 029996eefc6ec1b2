/*
 * Rates database reactor load once a second as the share of backpressured emissions, averaged over
 * a sliding window of the last 60 samples. An average above 0.05 switches the reported load to
 * OVERLOADED and back again, with a message sent on each switch. The latest single sample is also
 * exposed as a gauge.
 */
package com.telteno.fspms.monitoring;

import com.telteno.fspms.api.monitoring.ServerLoadService;
import com.telteno.fspms.api.notification.MessageTypes;
import com.telteno.fspms.notification.EventSender;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Metrics;

import java.time.Clock;
import java.util.ArrayDeque;
import java.util.Collections;

import javax.inject.Inject;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service("serverLoadService")
public class ServerLoad implements ServerLoadService {

    public static final int MEASUREMENTS = 60;
    private static final double BACKPRESSURE_CRITICAL_THRESHOLD = 0.05;

    private final EventSender eventSender;
    private final CounterIncrements emittedCounter;
    private final CounterIncrements backpressuredCounter;
    /**
     * Window of per-tick ratios, kept together with its running sum; both are changed only inside
     * the synchronized measureLoad.
     */
    private final ArrayDeque<Double> measurements = new ArrayDeque<>(MEASUREMENTS);
    private double sum = 0d;
    private volatile double currentBackpressureRatio;
    private volatile Load currentLoad = Load.NORMAL;

    @Inject
    public ServerLoad(EventSender eventSender, Clock clock) {
        this(eventSender, clock, Metrics.globalRegistry);
    }

    public ServerLoad(EventSender eventSender, Clock clock, MeterRegistry registry) {
        this.eventSender = eventSender;
        this.emittedCounter = new CounterIncrements(registry.counter("db.reactor.emitted"), clock);
        this.backpressuredCounter = new CounterIncrements(registry.counter("db.reactor.backpressured"), clock);
        registry.gauge("db.reactor.current.backpressure", Collections.emptyList(), this, server -> server.currentBackpressureRatio);
    }

    @Override
    public Load load() {
        return currentLoad;
    }

    @Scheduled(fixedRate = 1000)
    public synchronized void measureLoad() {
        // Evicting the oldest sample first keeps the window at 60 entries and the sum equal to
        // their total.
        if (measurements.size() == MEASUREMENTS) {
            sum -= measurements.remove();
        }
        double currentValue = getBackpressuredRatio();
        measurements.add(currentValue);
        sum += currentValue;
        Load previousLoad = currentLoad;
        // The mean divides by the current window size, so a single first sample of 0.1 already
        // yields OVERLOADED.
        if (sum / measurements.size() > BACKPRESSURE_CRITICAL_THRESHOLD) {
            currentLoad = Load.OVERLOADED;
        } else {
            currentLoad = Load.NORMAL;
        }
        currentBackpressureRatio = currentValue;
        if (previousLoad != currentLoad) {
            eventSender.sendNow(MessageTypes.SERVER_LOAD_MESSAGE, currentLoad);
        }
    }

    private double getBackpressuredRatio() {
        double emitted = emittedCounter.delta().getValue();
        double backpressured = backpressuredCounter.delta().getValue();
        if (emitted + backpressured == 0) {
            return 0;
        } else {
            // Backpressured share of the events since the previous measurement; 90 emitted and 10
            // backpressured give 0.1.
            return backpressured / (emitted + backpressured);
        }
    }

}
