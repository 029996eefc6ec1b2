/*
 * Decides on each tick whether the host interface is active by watching the summed host request,
 * inbound and outbound traffic counters through CounterIncrements. Any increase marks it active,
 * while no increase for at least the supplied threshold marks it inactive since the last change. A
 * status update event goes out only when the active flag flips, and NetworkMetrics reads the
 * current status from here.
 */
package com.telteno.fspms.monitoring;

import com.telteno.fspms.api.monitoring.HostInterfaceStatus;
import com.telteno.fspms.api.monitoring.Measurement;
import com.telteno.fspms.api.notification.MessageTypes;
import com.telteno.fspms.notification.EventSender;

import java.time.Clock;
import java.util.function.Supplier;

import javax.inject.Inject;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class HostInterfaceMonitor {

    private final EventSender eventSender;
    private final Supplier<Long> inactivityThreshold;
    private final Clock clock;
    private volatile HostInterfaceStatus hostInterfaceStatus;
    private final CounterIncrements increments;

    public HostInterfaceMonitor(long inactivityThreshold, EventSender eventSender, Clock clock) {
        this(() -> inactivityThreshold, eventSender, clock);
    }

    @Inject
    public HostInterfaceMonitor(Supplier<Long> hostInterfaceInactivityThreshold, EventSender eventSender, Clock clock) {
        this.eventSender = eventSender;
        this.inactivityThreshold = hostInterfaceInactivityThreshold;
        this.clock = clock;
        this.increments = new CounterIncrements(
                () -> TrafficTags.hostInterfaceRequests.count()
                        + TrafficTags.hostInterfaceInboundTraffic.count()
                        + TrafficTags.hostInterfaceOutboundTraffic.count(), clock);
        // Starts active, so an idle interface is reported inactive only once the first threshold
        // has elapsed.
        hostInterfaceStatus = HostInterfaceStatus.active();
    }

    public HostInterfaceStatus getStatus() {
        return hostInterfaceStatus;
    }

    @Scheduled(fixedRateString = "${realTimeEventDelay:1000}")
    public void checkInterfaceActivity() {
        HostInterfaceStatus previousState = hostInterfaceStatus;
        Measurement<Double> delta = increments.delta();
        if (delta.getValue() == 0) {
            // The delta timestamp is when the counters last moved; with a threshold of 1200000 and
            // the last move at t=0, a tick at t=1200000 switches to inactive(0). Below the
            // threshold the previous status is kept.
            if (clock.millis() - delta.getTimestamp() >= inactivityThreshold.get()) {
                hostInterfaceStatus = HostInterfaceStatus.inactive(delta.getTimestamp());
            }
        } else {
            hostInterfaceStatus = HostInterfaceStatus.active();
        }
        if (previousState.getActive() != hostInterfaceStatus.getActive()) {
            eventSender.sendNow(MessageTypes.HOST_INTERFACE_STATUS_UPDATE, hostInterfaceStatus);
        }
    }

}
