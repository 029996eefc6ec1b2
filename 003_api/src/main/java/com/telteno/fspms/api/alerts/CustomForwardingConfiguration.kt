package com.telteno.fspms.api.alerts

import java.io.Serializable

/**
 * Encapsulates a forwarding configuration for a single domain.
 */
data class CustomForwardingConfiguration(
        val domainId: Long,
        var emailConfig: EmailForwardingConfig?,
        var syslogConfig: SyslogForwardingConfig?
) : Serializable
