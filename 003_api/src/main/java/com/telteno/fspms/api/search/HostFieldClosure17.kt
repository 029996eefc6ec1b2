/*
 * Wraps the host's softwareUpdaterStatus in a one-element list; this mapper itself never returns
 * null.
 */
package com.telteno.fspms.api.search

import com.telteno.fspms.api.domain.Host

internal object HostFieldClosure17 : (Host) -> List<String>? {

    override fun invoke(host: Host): List<String>? = listOf(host.softwareUpdaterStatus)

}
