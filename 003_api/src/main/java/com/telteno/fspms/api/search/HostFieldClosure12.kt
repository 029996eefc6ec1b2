/*
 * Reports the firewall's current security level name, but only when the activated flag parses as
 * true; otherwise it returns null.
 */
package com.telteno.fspms.api.search

import com.telteno.fspms.api.domain.Host

internal object HostFieldClosure12 : (Host) -> List<String>? {

    override fun invoke(host: Host): List<String>? {
        // No status unless the firewall is reported as activated
        host.getStatusInfo("windows.firewall.activated")?.toBoolean()?.takeIf { it } ?: return null
        // Falls back to the numeric status key when the named key is absent; if both are absent
        // the result is null.
        val status = host.getStatusInfo("status.windows.firewall.current_security_level_name")
                ?: host.getStatusInfo("1.3.6.1.4.1.2213.25.2.50.10")
        return status?.let { listOf(it) }
    }

}
