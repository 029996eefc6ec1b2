/*
 * Wraps the host's operating system text in a one-element list, or returns null when it has none.
 */
package com.telteno.fspms.api.search

import com.telteno.fspms.api.domain.Host

internal object HostFieldClosure6 : (Host) -> List<String>? {
    override fun invoke(host: Host): List<String>? = host.operatingSystemValue?.let { listOf(it) }
}
