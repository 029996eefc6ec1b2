/*
 * Reports the installation package cache's traffic and disk usage into the status map; the bean is
 * registered only under the PM proxy condition.
 */
package com.telteno.fspms.proxy.management

import com.telteno.fspms.proxy.PmProxyCondition
import com.telteno.fspms.proxy.installation.InstallationOperationProxyCacheService
import org.springframework.context.annotation.Conditional
import org.springframework.stereotype.Component

@Component
@Conditional(PmProxyCondition::class)
class InstallationPackageCacheInfo(private val cache: InstallationOperationProxyCacheService) : StatusInfo {

    override fun gatherStatus(status: MutableMap<String, Any>) {

        val stats = cache.getCacheUsageStatistics()

        // Both byte counters come from one statistics snapshot, while used disk space is queried
        // separately from the cache.
        status["pmp.installation_packages.downloaded"] = stats.bytesDownloadedFromInternet
        status["pmp.installation_packages.distributed"] = stats.bytesServedToClients
        status["pmp.installation_packages.used_disk_space"] = cache.getUsedDiskSpace()
    }

}
