/*
 * Serves the Prometheus text rendering of the injected meter registry at a GET endpoint. The
 * controller is registered only when ExportServerMetricsCondition matches.
 */
package com.telteno.fspms.web;

import com.telteno.fspms.monitoring.ExportServerMetricsCondition;

import io.micrometer.prometheus.PrometheusMeterRegistry;

import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@Conditional(ExportServerMetricsCondition.class)
public final class PrometheusMetricsController {
    private final PrometheusMeterRegistry prometheusRegistry;

    public PrometheusMetricsController(PrometheusMeterRegistry prometheusRegistry) {
        this.prometheusRegistry = prometheusRegistry;
    }

    @RequestMapping(value = "/api/v1/metrics/prometheus", method = RequestMethod.GET, produces = "text/plain")
    @ResponseBody
    public String collectMetrics() {
        // scrape renders the registry's values at call time, so each request sees the current
        // numbers rather than a cached copy.
        return prometheusRegistry.scrape();
    }
}
