/*
 * Turns three traffic meters into real-time events: on each tick it reads host inbound, host
 * outbound and aggregated cloud inbound counts and sends the change since the previous tick. Host
 * outbound and cloud inbound changes are also added to persistent counters. The cloud figure comes
 * from a function counter that sums three cloud traffic meters found in the global registry. Last
 * values per event live in a concurrent map whose compute step serialises the updates for each
 * event type.
 */
package com.telteno.fspms.monitoring;

import com.telteno.common.util.FCollections;
import com.telteno.fspms.api.notification.EventType;
import com.telteno.fspms.api.notification.MessageType;
import com.telteno.fspms.notification.EventSender;
import com.telteno.fspms.service.counter.Counter;
import com.telteno.fspms.service.counter.CounterRepository;

import io.micrometer.core.instrument.FunctionCounter;
import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.search.Search;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class ServerTrafficMonitor {

    /**
     * Static state object for the aggregate function counter; the count function ignores it, but
     * Micrometer holds it weakly, so it has to stay reachable.
     */
    private static final Object FUNCTION_COUNTER_STUB = new Object();

    private static FunctionCounter totalInboundCloudTraffic() {
        Search swupUpdates = Metrics.globalRegistry.find("traffic").tags(TrafficTags.fromCloudTags("swup"));
        Search corpReg = Metrics.globalRegistry.find("traffic").tags(TrafficTags.fromCloudTags("corp_reg"));
        Search guts2Updates = Metrics.globalRegistry.find("traffic").tags(TrafficTags.fromCloudTags("guts2"));
        // The Search objects are evaluated on every count, so meters registered later are picked
        // up, and each missing one counts as 0.
        return FunctionCounter.builder("traffic",
                FUNCTION_COUNTER_STUB,
                value -> Optional.ofNullable(swupUpdates.counter()).map(io.micrometer.core.instrument.Counter::count).orElse(0.0)
                        + Optional.ofNullable(corpReg.functionCounter()).map(FunctionCounter::count).orElse(0.0)
                        + Optional.ofNullable(guts2Updates.functionCounter()).map(FunctionCounter::count).orElse(0.0))
                .tags(TrafficTags.fromCloudTags("none"))
                .register(Metrics.globalRegistry);
    }

    private final EventSender eventSender;
    private final CounterRepository counterRepository;

    private final ConcurrentHashMap<EventType, Double> lastCounterEventValues = new ConcurrentHashMap<>();

    /**
     * Built per instance, so constructing this class registers the aggregate counter in the global
     * registry.
     */
    private final Map<EventType, Meter> realTimeCounterEvents = FCollections.asMap(new Map.Entry[]{
            FCollections.entry(EventType.HOST_INTERFACE_INBOUND_TRAFFIC, TrafficTags.hostInterfaceInboundTraffic),
            FCollections.entry(EventType.HOST_INTERFACE_OUTBOUND_TRAFFIC, TrafficTags.hostInterfaceOutboundTraffic),
            FCollections.entry(EventType.CLOUD_INTERFACE_INBOUND_TRAFFIC, totalInboundCloudTraffic())
    });

    private final Map<EventType, Counter> persistentCounterEvents = FCollections.asMap(new Map.Entry[]{
            FCollections.entry(EventType.HOST_INTERFACE_OUTBOUND_TRAFFIC, Counter.TOTAL_BYTES_SERVED_TO_CLIENTS),
            FCollections.entry(EventType.CLOUD_INTERFACE_INBOUND_TRAFFIC, Counter.TOTAL_BYTES_DOWNLOADED_FROM_INTERNET)
    });

    public ServerTrafficMonitor(EventSender eventSender, CounterRepository counterRepository) {
        this.eventSender = eventSender;
        this.counterRepository = counterRepository;
    }

    @Scheduled(fixedRateString = "${realTimeEventDelay:1000}")
    public void processRealTimeCounterEvents() {
        realTimeCounterEvents.forEach(this::processEvent);
    }

    private void processEvent(EventType event, Meter meter) {
        // compute runs the check, the event send and the persistent increment atomically for this
        // event key, then stores newValue.
        lastCounterEventValues.compute(event, (t, lastProcessedValue) -> {
            if (meter.getId().getType() == Meter.Type.COUNTER) {
                double newValue = 0.0d;
                if (meter instanceof io.micrometer.core.instrument.Counter) {
                    newValue = ((io.micrometer.core.instrument.Counter) meter).count();
                } else if (meter instanceof FunctionCounter) {
                    newValue = ((FunctionCounter) meter).count();
                }
                // With no previous value the baseline is 0, so the first tick reports the whole
                // current count.
                double delta = newValue - (lastProcessedValue != null ? lastProcessedValue : 0d);
                if (delta != 0.0) {
                    eventSender.sendNow(new MessageType<>(event, Double.class), delta);
                    if (persistentCounterEvents.containsKey(event)) {
                        // The cast truncates, so a delta of 500.7 adds 500 to the persistent
                        // counter while the real-time event carries 500.7.
                        counterRepository.incrementCounter(persistentCounterEvents.get(event), (long) delta);
                    }
                }
                return newValue;
            } else {
                // Thrown from inside compute, so the stored last value for this event stays
                // unchanged.
                throw new IllegalArgumentException("Sending metrics of type " + meter.getId().getType() + " not implemented yet");
            }
        });
    }
}
