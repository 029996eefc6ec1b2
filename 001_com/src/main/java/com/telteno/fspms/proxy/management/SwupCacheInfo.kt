/*
 * Reports software update cache traffic and the cache's used disk space into the status map.
 */
package com.telteno.fspms.proxy.management

import com.telteno.fspms.api.su.SoftwareUpdateCacheService
import org.springframework.stereotype.Component

@Component
class SwupCacheInfo(private val service: SoftwareUpdateCacheService) : StatusInfo {
    override fun gatherStatus(status: MutableMap<String, Any>) {
        // The statistics are read once, so the downloaded and distributed byte counts come from
        // the same object.
        service.cacheUsageStatistics.let {
            status["pmp.software_updater.downloaded"] = it.bytesDownloadedFromInternet
            status["pmp.software_updater.distributed"] = it.bytesServedToClients
        }
        status["pmp.software_updater.used_disk_space"] = service.usedCacheSize
    }
}
