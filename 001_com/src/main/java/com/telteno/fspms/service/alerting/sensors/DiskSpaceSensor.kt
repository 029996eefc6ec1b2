/*
 * Raises a low disk space warning. doCheck asks the disk space service whether space is running
 * out and, if so, throws Unhealthy with a descriptor that carries this sensor's alert id and the
 * current and required free space as readable sizes.
 */
package com.telteno.fspms.service.alerting.sensors

import com.telteno.common.io.FileSizeUtils
import com.telteno.fspms.alert.server.Unhealthy
import com.telteno.fspms.api.hostmessage.Severity
import com.telteno.fspms.api.hostmessage.alerts.ServerAlertDescriptor
import com.telteno.fspms.api.monitoring.ServerDiskSpaceService
import com.telteno.fspms.db.DbOperations
import java.time.Clock
import org.springframework.stereotype.Component

@Component
class DiskSpaceSensor(
    dbOperations: DbOperations,
    clock: Clock,
    private val diskSpaceService : ServerDiskSpaceService
) : ThrottlingAlertSensor(dbOperations, clock) {

    override fun getAlertOid() = "server.low_disk_space"

    override fun doCheck() {
        // The service alone decides the threshold; the required-space figure below is only shown
        // in the alert and is never compared here.
        if (diskSpaceService.isRunningOut()) {
            throw Unhealthy(ServerAlertDescriptor(
                Severity.WARNING,
                getAlertOid(),
                FileSizeUtils.byteCountToDisplaySize(diskSpaceService.freeDiskSpace),
                // required free disk space: 10 GiB
                FileSizeUtils.byteCountToDisplaySize(10737418240L)))
        }
    }
}
