/*
 * Turns the running totals of three Micrometer counters (newly registered hosts, new pending hosts
 * and security alerts) into periodic event-log entries. PmsEventListeners increments meters with
 * the same names in the global registry. checkCounters runs on a fixed schedule and compares each
 * counter with its last recorded measurement. An event carrying the count difference is saved only
 * when the counter grew and at least counterEventPeriod ms have passed since the last recorded
 * one, so bursts of increments are folded into one entry per period.
 */
package com.telteno.fspms.monitoring.eventlog;

import com.telteno.fspms.api.monitoring.CounterMeasurement;
import com.telteno.fspms.api.monitoring.eventlog.PmsEvent;
import com.telteno.fspms.api.monitoring.eventlog.PmsEventLogService;
import com.telteno.fspms.api.monitoring.eventlog.PmsEventType;
import com.google.common.annotations.VisibleForTesting;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Metrics;

import java.time.Clock;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class PmsEventCounters {
    public static final String REGISTERED_HOSTS_COUNTER_NAME = "new.registered.hosts";
    public static final String PENDING_HOSTS_COUNTER_NAME = "new.pending.hosts";
    public static final String SECURITY_ALERTS_COUNTER_NAME = "security.alerts";

    private final Counter registeredHostsCounter;
    private final Counter pendingHostsCounter;
    private final Counter securityAlertsCounter;

    /**
     * Holds the last reported count and time per counter. Entries are created lazily by
     * getMeasurement and replaced only when an event is saved, so growth seen inside the period
     * carries over into the next event.
     */
    private final Map<Counter, CounterMeasurement> latestMeasurements = new HashMap<>();

    private final PmsEventLogService eventLogService;
    private final Clock clock;
    private final long counterEventPeriod;
    private final long firstCounterEventDelay;

    @Inject
    public PmsEventCounters(PmsEventLogService eventLogService, Clock clock,
                            @Value("${pmsCounterEventPeriod:900000 }") long counterEventPeriod,
                            @Value("${pmsFirstCounterEventDelay:60000 }") long firstCounterEventDelay) {
        this(eventLogService, clock, counterEventPeriod, firstCounterEventDelay, Metrics.globalRegistry);
    }

    @VisibleForTesting
    PmsEventCounters(PmsEventLogService eventLogService, Clock clock,
                     long counterEventPeriod, long firstCounterEventDelay,
                     MeterRegistry meterRegistry) {
        this.eventLogService = eventLogService;
        this.clock = clock;
        this.counterEventPeriod = counterEventPeriod;
        this.firstCounterEventDelay = firstCounterEventDelay;

        this.registeredHostsCounter = meterRegistry.counter(REGISTERED_HOSTS_COUNTER_NAME);
        this.pendingHostsCounter = meterRegistry.counter(PENDING_HOSTS_COUNTER_NAME);
        this.securityAlertsCounter = meterRegistry.counter(SECURITY_ALERTS_COUNTER_NAME);
    }

    /**
     * The check rate is a separate property from counterEventPeriod, so a counter reports no more
     * often than the larger of the two intervals.
     */
    @Scheduled(fixedRateString = "${pmsCounterCheckPeriod:900000}")
    public void checkCounters() {
        checkCounter(registeredHostsCounter, PmsEventType.HOSTS_REGISTERED);
        checkCounter(pendingHostsCounter, PmsEventType.PENDING_HOSTS_CONNECTED);
        checkCounter(securityAlertsCounter, PmsEventType.SECURITY_ALERTS);
    }

    private void checkCounter(Counter counter, PmsEventType eventType) {
        CounterMeasurement measurement = getMeasurement(counter);
        // Micrometer counts are doubles, and the cast drops any fractional part.
        long count = (long) counter.count();
        // A counter that has not grown, including one never incremented, produces no event.
        if (count > measurement.getCounter()) {
            long currentTime = clock.millis();
            long lastTime = measurement.getTimestamp();
            // Growth inside the window is left in place; because the stored measurement is
            // unchanged, a later countDiff includes it.
            if (currentTime - lastTime >= counterEventPeriod) {
                // For example, a last measurement of 12 and a count of 20 save count=8, then store
                // 20 with the current time.
                long countDiff = count - measurement.getCounter();
                eventLogService.saveEvent(eventType, PmsEvent.getAttributes("count", countDiff));
                latestMeasurements.put(counter, new CounterMeasurement(currentTime, count));
            }
        }
    }

    private CounterMeasurement getMeasurement(Counter counter) {
        // Backdate the initial measurement so the first event may fire after firstCounterEventDelay
        return latestMeasurements.computeIfAbsent(counter, key -> {
            // With the defaults, a counter first seen at time T gets timestamp T - 900000 + 60000,
            // so currentTime - lastTime reaches 900000 at T + 60000, one minute later.
            long timestamp = clock.millis() - counterEventPeriod + firstCounterEventDelay;
            return new CounterMeasurement(timestamp, 0L);
        });
    }
}
