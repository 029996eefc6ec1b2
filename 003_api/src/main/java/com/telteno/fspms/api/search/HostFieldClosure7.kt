/*
 * Gives the host identity as a one-element list, or null when it is absent.
 */
package com.telteno.fspms.api.search

import com.telteno.fspms.api.domain.Host

internal object HostFieldClosure7 : (Host) -> List<String>? {
    override fun invoke(host: Host): List<String>? = host.hostIdentity?.let { listOf(it) }
}
