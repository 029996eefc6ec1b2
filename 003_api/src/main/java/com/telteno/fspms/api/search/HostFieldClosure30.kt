package com.telteno.fspms.api.search

import com.telteno.fspms.api.domain.Host

/**
 * Passes the sensor subscription expiration, read by HostField.getSingleTimestampValue from the
 * lambda argument, to HostField.getValueForHostIfActivated under the activation key.
 */
internal object HostFieldClosure30 :
    (Host) -> List<String>? by { host: Host ->
        HostField.getValueForHostIfActivated("status.windows.sensor.activated", host, { h: Host ->
            HostField.getSingleTimestampValue("status.windows.sensor.subscription.expiration", h)
        })
    }
