/*
 * Turns a syslog forwarding config into a CheckedSyslogConfig, either valid with a parsed host and
 * port or an invalid marker; the other helpers build disabled and valid configs directly.
 */
package com.telteno.fspms.service.syslog

import com.telteno.common.net.HostPortAddressUtils
import com.telteno.common.net.HostPortAddressUtils.CheckStatus
import com.telteno.fspms.api.alerts.SyslogForwardingConfig
import com.telteno.fspms.api.alerts.SyslogForwardingConfig.Format
import com.telteno.fspms.api.alerts.SyslogForwardingConfig.Protocol
import com.telteno.fspms.service.syslog.clients.SyslogClient
import com.telteno.fspms.service.syslog.serializers.EMPTY_STRING_SERIALIZER

import java.net.URISyntaxException

fun createValidatedConfig(cfg: SyslogForwardingConfig): CheckedSyslogConfig {
    // Any check result other than VALID yields the invalid config without parsing the address.
    if (HostPortAddressUtils.checkHostAddress(cfg.hostAddress) != CheckStatus.VALID) {
        return createInvalid()
    }

    try {
        val hostUri = HostPortAddressUtils.getServerUri(cfg.hostAddress)
        return createValid(cfg.enabled, hostUri.host, hostUri.port, cfg.protocol, cfg.format)
    } catch (e: URISyntaxException) {
        // The address has already passed the check, so a URI syntax error is rethrown as an
        // unchecked exception.
        throw RuntimeException(e)
    }
}

private fun createInvalid(): CheckedSyslogConfig {
    // Invalid and disabled configs both have null protocol, format and host with port -1; only the
    // sixth flag differs (false here, true in createDisabled).
    return CheckedSyslogConfig(null, null, null, -1, false, false)
}

fun createDisabled(
        client: SyslogClient
): CheckedSyslogConfig {
    return CheckedSyslogConfig(null, null, null, -1, false, true, client, EMPTY_STRING_SERIALIZER)
}

fun createValid(
        enabled: Boolean, hostname: String, port: Int,
        protocol: Protocol, format: Format
): CheckedSyslogConfig {
    return CheckedSyslogConfig(protocol, format, hostname, port, enabled, true)
}

fun createDisabled(): CheckedSyslogConfig {
    return CheckedSyslogConfig(null, null, null, -1, false, true)
}
