/*
 * Pairs a stored configuration id with its SchedulerConfiguration, both final. The JSON creator
 * builds the configuration from flat fields, and a missing or null reportType becomes HTML.
 */
package com.telteno.fspms.service.reporting;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;

import java.io.Serializable;
import java.util.List;

public final class SchedulerConfigurationWithId implements Serializable {
    private final int id;
    private final SchedulerConfiguration configuration;

    @JsonCreator
    @JsonIgnoreProperties(ignoreUnknown = true)
    public SchedulerConfigurationWithId(
        @JsonProperty("id") int id,
        @JsonProperty("recipients") String recipients,
        @JsonProperty("schedule") String schedule,
        @JsonProperty("reports") List<String> reports,
        @JsonProperty("reportType") ReportExporterType reportType,
        @JsonProperty("language") String language
    ) {
        this.id = id;
        // The null check is what makes HTML the default format for stored schedules that carry no
        // reportType.
        this.configuration = new SchedulerConfiguration(recipients, schedule, reports,
            reportType != null ? reportType : ReportExporterType.HTML, language);
    }

    /**
     * Uses the given configuration as is, without applying the HTML default.
     */
    @VisibleForTesting
    public SchedulerConfigurationWithId(int id, SchedulerConfiguration configuration) {
        this.id = id;
        this.configuration = configuration;
    }

    public int getId() {
        return id;
    }

    public SchedulerConfiguration getConfiguration() {
        return configuration;
    }
}
