/*
 * Turns the host's hasLatestPolicy flag into one label, "latestPolicy" or "notLatestPolicy",
 * returned in a list.
 */
package com.telteno.fspms.api.search

import com.telteno.fspms.api.domain.Host

internal object HostFieldClosure21 : (Host) -> List<String>? {

    override fun invoke(host: Host): List<String>? {
        val hasLatestPolicy = host.hasLatestPolicy
        return listOf(if (hasLatestPolicy) "latestPolicy" else "notLatestPolicy")
    }

}
