/*
 * Passes the sensor connected change time, read by HostField.getSingleTimestampValue from the
 * lambda argument, to HostField.getValueForHostIfActivated under the activation key.
 */
package com.telteno.fspms.api.search

import com.telteno.fspms.api.domain.Host

internal object HostFieldClosure28 :
    (Host) -> List<String>? by { host: Host ->
        HostField.getValueForHostIfActivated("status.windows.sensor.activated", host, { h: Host ->
            HostField.getSingleTimestampValue("status.windows.sensor.connected_change_time", h)
        })
    }
