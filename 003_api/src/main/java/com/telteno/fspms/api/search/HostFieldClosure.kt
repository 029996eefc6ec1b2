/*
 * Maps a host to the result of HostField.getSingleStatusValue over the oids fixed at construction.
 */
package com.telteno.fspms.api.search

import com.telteno.fspms.api.domain.Host

internal class HostFieldClosure(private val oids: Collection<String>) : (Host) -> List<String>? {

    override fun invoke(host: Host): List<String>? = HostField.getSingleStatusValue(oids, host)

}
