/*
 * Keeps the latest port number and busy flag for each port type from PortBindingEvents, and copies
 * them into the status map when asked.
 */
package com.telteno.fspms.proxy.management

import com.telteno.fspms.proxy.PortBindingEvent
import org.springframework.context.event.EventListener
import org.springframework.stereotype.Component

@Component
class PortsInfo : StatusInfo {

    private val portsStatus: MutableMap<String, Any> = mutableMapOf()

    @EventListener(PortBindingEvent::class)
    fun updateStatus(event: PortBindingEvent) {
        // Each port type uses two keys, and a later event for the same type overwrites both.
        portsStatus[event.portType.portOid] = event.port
        portsStatus[event.portType.portBusyOid] = event.busy
    }

    override fun gatherStatus(status: MutableMap<String, Any>) {
        status.putAll(portsStatus)
    }
}
