/*
 * Returns HostField.getSingleDurationValue for the host's daily average transaction latency
 * status.
 */
package com.telteno.fspms.api.search

import com.telteno.fspms.api.domain.Host

internal object HostFieldClosure38 :
    (Host) -> List<String>? by { h ->
        HostField.getSingleDurationValue("status.linux.scanning_platform.average_transaction_latency.daily", h)
    }
