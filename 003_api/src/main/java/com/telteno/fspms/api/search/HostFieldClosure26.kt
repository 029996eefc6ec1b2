/*
 * Delegates to HostField.getValueForHostIfActivated with the Windows sensor activation key,
 * HostFieldClosure26x1(host) as getter and a "false" default.
 */
package com.telteno.fspms.api.search

import com.telteno.fspms.api.domain.Host

internal object HostFieldClosure26 :
    (Host) -> List<String>? by { host: Host ->
        HostField.getValueForHostIfActivated("status.windows.sensor.activated", host, HostFieldClosure26x1(host), "false")
    }
