/*
 * Wraps the host's toString() result in a one-element list.
 */
package com.telteno.fspms.api.search

import com.telteno.fspms.api.domain.Host

internal object HostFieldClosure2 : (Host) -> List<String>? {

    override fun invoke(host: Host): List<String>? = listOf(host.toString())

}
