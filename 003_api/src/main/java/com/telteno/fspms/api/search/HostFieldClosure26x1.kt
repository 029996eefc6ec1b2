/*
 * Reads the sensor-enabled flag from the host given to the constructor, not from the host passed
 * to invoke.
 */
package com.telteno.fspms.api.search

import com.telteno.fspms.api.domain.Host

internal class HostFieldClosure26x1(private val host: Host) : (Host) -> List<String>? {

    override fun invoke(it: Host): List<String>? {
        // Only case-insensitive "true" gives "true"; missing or any other text gives "false".
        val value = host.getStatusInfo("status.windows.sensor.enabled")?.toBoolean()?.toString() ?: "false"
        return listOf(value)
    }

}
