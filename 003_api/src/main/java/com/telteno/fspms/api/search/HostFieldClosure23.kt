/*
 * Resolves the connection_status entry to a HostConnectionStatus and returns that constant's id in
 * a one-element list.
 */
package com.telteno.fspms.api.search

import com.telteno.common.lang.resolveEnum
import com.telteno.fspms.api.domain.Host
import com.telteno.fspms.api.domain.HostConnectionStatus

internal object HostFieldClosure23 : (Host) -> List<String>? {

    /**
     * A missing entry throws RuntimeException instead of yielding null, so callers get an
     * exception, not an empty result.
     */
    override fun invoke(host: Host): List<String>? = host.getStatusInfo("host.connection_status")
            ?.let { status ->
                listOf(status.resolveEnum(HostConnectionStatus::class.java).id)
            } ?: throw RuntimeException("host.connection_status should be present in statusInfo")

}
