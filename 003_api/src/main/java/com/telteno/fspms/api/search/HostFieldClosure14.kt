/*
 * Passes one status key through getSingleStatusValue with a mapper that turns "0" into "true" and
 * any other value into "false".
 */
package com.telteno.fspms.api.search

import com.telteno.fspms.api.domain.Host

internal object HostFieldClosure14 : (Host) -> List<String>? {

    override fun invoke(host: Host): List<String>? =
            HostField.getSingleStatusValue(listOf("1.3.6.1.4.1.2213.57.2.20"), host) { status: String ->
                (status == "0").toString()
            }

}
