/*
 * Reports free disk space, and whether it is running out, into the status map.
 */
package com.telteno.fspms.proxy.management

import com.telteno.fspms.api.monitoring.ServerDiskSpaceService
import org.springframework.stereotype.Component

@Component
class FreeDiskSpaceInfo(private val diskSpaceService: ServerDiskSpaceService) : StatusInfo {
    override fun gatherStatus(status: MutableMap<String, Any>) {
        status["pmp.disk.free_disk_space"] = diskSpaceService.getFreeDiskSpace()
        // Stores a boolean flag beside the free-space figure.
        status["pmp.disk.critical_disk_space"] = diskSpaceService.isRunningOut()
    }
}
