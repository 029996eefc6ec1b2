/*
 * Pairs an operation's info with per-host statuses and answers per-host lookups. It is
 * serializable with a fixed version id.
 */
package com.telteno.fspms.api.installation

import java.io.Serializable

class InstallationOperationStatus(
    val operationInfo: InstallationOperationInfo,
    private val hostIdToStatusMap: Map<Long, HostInstallationOperationStatus>
): Serializable {
    fun get(hostId: Long): HostInstallationOperationStatus? {
        // A host missing from the map returns null, which keeps unknown hosts apart from hosts
        // that have reported.
        if (!hostIdToStatusMap.containsKey(hostId)) {
            return null
        }
        // a host that is present without a status counts as successful
        return hostIdToStatusMap[hostId]
            ?: HostInstallationOperationStatus.SUCCESSFUL
    }

    companion object {
        private const val serialVersionUID = 4097698134571956638L
    }
}
