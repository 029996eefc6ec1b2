/*
 * Stateless singleton mapping a host to HostField.getSingleTimestampValue for one fixed status
 * key.
 */
package com.telteno.fspms.api.search

import com.telteno.fspms.api.domain.Host

internal object HostFieldClosure22 : (Host) -> List<String>? {

    override fun invoke(host: Host): List<String>? = HostField.getSingleTimestampValue("1.3.6.1.4.1.2213.11.2.14.7", host)

}
