/*
 * Serializable per-domain health flags for email and syslog.
 */
package com.telteno.fspms.api.monitoring.feature

import java.io.Serializable

data class ForwardingConfigStatus(
        val domainId: Long,
        val emailHealthy: Boolean,
        val syslogHealthy: Boolean): Serializable
