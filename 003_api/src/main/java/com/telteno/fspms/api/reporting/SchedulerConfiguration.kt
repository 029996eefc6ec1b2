/*
 * Holds one scheduled report setup for a domain: recipients, schedule, period, report names,
 * optional language and comment. Unknown JSON fields are ignored on reading, and the id parameter
 * defaults to NON_INITIALIZED_ID for a configuration not yet assigned one.
 */
package com.telteno.fspms.api.reporting

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

@JsonIgnoreProperties(ignoreUnknown = true)
data class SchedulerConfiguration (
        @param:JsonProperty("id") val id: Long = NON_INITIALIZED_ID,
        @param:JsonProperty("domainId") val domainId: Long,
        @param:JsonProperty("recipients") val recipients: String,
        @param:JsonProperty("schedule") val schedule: Schedule,
        @param:JsonProperty("period") val period: ReportPeriod,
        @param:JsonProperty("reports") val reports: List<String>,
        @param:JsonProperty("language") val language: String?,
        @param:JsonProperty("comment") val comment: String = ""
) : Serializable
