package com.telteno.fspms.api.search

import com.telteno.fspms.api.domain.Host

/**
 * Maps the Windows sensor registration error code through getRdrErrorVisualRepresentation under
 * the activation key, and a missing error status makes the getter return null.
 */
internal object HostFieldClosure31 :
    (Host) -> List<String>? by { host: Host ->
        HostField.getValueForHostIfActivated("status.windows.sensor.activated", host, { h: Host ->
            h.getStatusInfo("status.windows.sensor.registration.error")?.let { errorCode: String -> listOf(getRdrErrorVisualRepresentation(errorCode)) }
        })
    }
