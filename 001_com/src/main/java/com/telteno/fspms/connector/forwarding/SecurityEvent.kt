/*
 * Holds one security event read by Jackson; unknown JSON properties are skipped, and nested fields
 * map to their own enum and data types.
 */
package com.telteno.fspms.connector.forwarding

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
data class SecurityEvent(
    val id: String,
    val severity: SecurityEventSeverity,
    val serverTimestamp: Long,
    val source: String,
    val engine: SecurityEventEngine,
    val action: SecurityEventAction,
    val account: SecurityEventAccount,
    val device: SecurityEventDevice,
    val details: Map<String, String>
)
