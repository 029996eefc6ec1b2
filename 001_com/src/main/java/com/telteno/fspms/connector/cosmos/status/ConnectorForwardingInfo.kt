/*
 * Adds forwarding status to the shared status map on each gatherStatus call, reading
 * ProxyForwardingConfigurationService: the enabled flag always, and the last forwarded timestamp
 * only when a cursor is stored.
 */
package com.telteno.fspms.connector.cosmos.status

import com.telteno.fspms.connector.forwarding.ProxyForwardingConfigurationService
import com.telteno.fspms.proxy.management.StatusInfo
import org.springframework.stereotype.Component

@Component
class ConnectorForwardingInfo(
    private val configurationService: ProxyForwardingConfigurationService
) : StatusInfo {
    override fun gatherStatus(status: MutableMap<String, Any>) {
        status["pmp.features.forwarding.enabled"] = configurationService.isForwardingEnabled()
        configurationService.getLastTimestamp()?.let {
            status["pmp.features.forwarding.last_timestamp"] = it
        }
    }
}
