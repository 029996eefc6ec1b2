/*
 * Host audit record read from event log JSON. Unknown JSON fields are ignored, and operatingSystem
 * and readableParentPath fall back to defaults when absent.
 */
package com.telteno.fspms.service.eventlog

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
data class HostAuditLogEntry(
    val hostIdentity: String,
    val displayName: String,
    val domainPath: String,
    val product: String,
    val operatingSystem: Int? = null,
    val readableParentPath: String = "",
    override val timestamp: Long,
    override val type: EventLogEntryType
) : EventLogEntry(timestamp, type)
