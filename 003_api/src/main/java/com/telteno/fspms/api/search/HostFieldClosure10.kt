/*
 * Stateless singleton mapping a host to HostField.getSingleBooleanValue for one fixed status key.
 */
package com.telteno.fspms.api.search

import com.telteno.fspms.api.domain.Host

internal object HostFieldClosure10 : (Host) -> List<String>? {

    override fun invoke(host: Host): List<String>? = HostField.getSingleBooleanValue("1.3.6.1.4.1.2213.61.2.15", host)

}
