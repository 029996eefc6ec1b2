/*
 * Reads CONTAINER_DN from the host as a nullable String and returns it in a list, with an empty
 * string in place of null.
 */
package com.telteno.fspms.api.search

import com.telteno.fspms.api.domain.CoreDomainProperty
import com.telteno.fspms.api.domain.Host

internal object HostFieldClosure25 : (Host) -> List<String>? {

    override fun invoke(host: Host): List<String>? = listOf(CoreDomainProperty.CONTAINER_DN.getValue(host) as String? ?: "")

}
