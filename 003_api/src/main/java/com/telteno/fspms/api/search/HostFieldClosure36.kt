/*
 * Returns HostField.getSingleDurationValue for the host's weekly maximum transaction latency
 * status.
 */
package com.telteno.fspms.api.search

import com.telteno.fspms.api.domain.Host

internal object HostFieldClosure36 :
    (Host) -> List<String>? by { h ->
        HostField.getSingleDurationValue("status.linux.scanning_platform.maximum_transaction_latency.weekly", h)
    }
