/*
 * Holds shared Micrometer counters and tag builders for request and traffic metrics. The static
 * counters are registered in the global registry when the class is first loaded, and each one is
 * told apart by its name plus interface, direction and component tags. fromCloudTags and requests
 * build the same tag layouts for callers that register their own meters, as SwupMetricsCollector
 * does.
 */
package com.telteno.fspms.monitoring;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Tags;

public abstract class TrafficTags {
    /**
     * Request meters carry only interface and component tags, with no direction tag.
     */
    public static final Counter hostInterfaceRequests =
            Metrics.counter("requests", requests("host", "none"));
    public static final Counter hostInterfaceInboundTraffic =
            Metrics.counter("traffic", "interface", "host", "direction", "inbound", "component", "none");
    public static final Counter hostInterfaceOutboundTraffic =
            Metrics.counter("traffic", "interface", "host", "direction", "outbound", "component", "none");

    public static final Counter webReportingRequests = Metrics.counter("requests", requests("web.reporting", "none"));
    public static final Counter webReportingInboundTraffic =
            Metrics.counter("traffic", "interface", "web.reporting", "direction", "inbound", "component", "none");
    public static final Counter webReportingOutboundTraffic =
            Metrics.counter("traffic", "interface", "web.reporting", "direction", "outbound", "component", "none");

    /**
     * Cloud traffic is always tagged inbound and only the component varies; for example, "swup"
     * yields interface=cloud, direction=inbound, component=swup.
     */
    public static Tags fromCloudTags(String componentName) {
        return Tags.of(
                "interface", "cloud",
                "direction", "inbound",
                "component", componentName
        );
    }

    public static Tags requests(String iface, String componentName) {
        return Tags.of(
                "interface", iface,
                "component", componentName
        );
    }
}
