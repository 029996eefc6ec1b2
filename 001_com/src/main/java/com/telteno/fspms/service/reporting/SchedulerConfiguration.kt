/*
 * Holds scheduled report settings read from JSON, skipping unknown properties; instances are
 * immutable and Serializable, so a language change yields a new copy.
 */
package com.telteno.fspms.service.reporting

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

@JsonIgnoreProperties(ignoreUnknown = true)
internal data class SchedulerConfiguration(
        @JsonProperty("recipients") val recipients: String,
        @JsonProperty("schedule") val schedule: String,
        @JsonProperty("reports") val reports: List<String>,
        @JsonProperty("reportType") val reportType: ReportExporterType = ReportExporterType.HTML,
        @JsonProperty("language") val language: String?) : Serializable {

    /**
     * Keeps every other field as it is and returns a new instance, leaving the receiver unchanged.
     */
    fun copyWithLanguage(language: String) = SchedulerConfiguration(recipients, schedule, reports, reportType, language)
}
