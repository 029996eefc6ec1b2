/*
 * Returns one label: "disabledByGpo" when the GPO status entry is present and not "1", otherwise
 * the host's firewallStatus.
 */
package com.telteno.fspms.api.search

import com.telteno.fspms.api.domain.Host

internal object HostFieldClosure11 : (Host) -> List<String>? {

    override fun invoke(host: Host): List<String>? {
        val gpoManaged = host.getStatusInfo("status.windows.firewall.enabled_by_gpo")
        // A missing entry is treated like "1", so it falls through to firewallStatus.
        return listOf(
                if (gpoManaged != "1" && gpoManaged != null) {
                    "disabledByGpo"
                } else {
                    host.firewallStatus
                })
    }

}
