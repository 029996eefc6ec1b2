/*
 * Yields the Windows sensor connected flag through HostField.getValueForHostIfActivated, with a
 * "false" default.
 */
package com.telteno.fspms.api.search

import com.telteno.fspms.api.domain.Host

internal object HostFieldClosure27 :
    (Host) -> List<String>? by { host: Host ->
        HostField.getValueForHostIfActivated("status.windows.sensor.activated", host, { _: Host ->
            // Reads the captured host, not the lambda argument
            val value = host.getStatusInfo("status.windows.sensor.connected")?.toBoolean()?.toString() ?: "false"
            listOf(value)
        }, "false")
    }
