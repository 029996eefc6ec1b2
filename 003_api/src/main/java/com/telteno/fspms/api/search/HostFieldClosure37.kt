/*
 * Returns HostField.getSingleDurationValue for the host's monthly maximum transaction latency
 * status.
 */
package com.telteno.fspms.api.search

import com.telteno.fspms.api.domain.Host

internal object HostFieldClosure37 :
    (Host) -> List<String>? by { h ->
        HostField.getSingleDurationValue("status.linux.scanning_platform.maximum_transaction_latency.monthly", h)
    }
