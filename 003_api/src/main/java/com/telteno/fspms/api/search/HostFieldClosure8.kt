/*
 * Delegates to HostField.getSingleBooleanValue with one fixed OID and the given host.
 */
package com.telteno.fspms.api.search

import com.telteno.fspms.api.domain.Host

internal object HostFieldClosure8 : (Host) -> List<String>? {
    override fun invoke(host: Host): List<String>? =
        HostField.getSingleBooleanValue(
            "1.3.6.1.4.1.2213.12.2.111.10", host,
        )
}
