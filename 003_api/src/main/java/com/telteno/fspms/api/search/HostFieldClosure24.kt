/*
 * Formats the host's lastConnectionTime with formatToUTC into a one-element list, or returns null
 * when it is unset.
 */
package com.telteno.fspms.api.search

import com.telteno.common.util.time.formatToUTC
import com.telteno.fspms.api.domain.Host

internal object HostFieldClosure24 : (Host) -> List<String>? {

    override fun invoke(host: Host): List<String>? = host.lastConnectionTime?.let {
        listOf(formatToUTC(it))
    }

}
