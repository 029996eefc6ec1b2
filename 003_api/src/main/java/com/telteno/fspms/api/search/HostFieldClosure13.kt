/*
 * Reduces the offload scanning agent state to one of three strings: "false" when not enabled, else
 * "connected" or "disconnected".
 */
package com.telteno.fspms.api.search

import com.telteno.fspms.api.domain.Host

internal object HostFieldClosure13 : (Host) -> List<String>? {

    override fun invoke(host: Host): List<String>? {
        // A missing entry or any text other than "true" (ignoring case) counts as disabled.
        val enabled = host.getStatusInfo("windows.offload_scanning_agent.enabled")?.toBoolean() ?: false
        val status = when (enabled) {
            false -> "false"
            else -> {
                // Connection is checked only for enabled agents; a missing entry also means
                // "disconnected".
                val connected = host.getStatusInfo("internal.offload_scanning_agent.connected")?.toBoolean() ?: false
                when (connected) {
                    true -> "connected"
                    else -> "disconnected"
                }
            }
        }
        return listOf(status)
    }

}
