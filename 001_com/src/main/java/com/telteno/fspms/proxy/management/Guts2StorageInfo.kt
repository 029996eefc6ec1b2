/*
 * Reports the disk space used by the guts2 updates storage under a single status key.
 */
package com.telteno.fspms.proxy.management

import com.telteno.common.guts2.updates.Guts2UpdatesStorage
import org.springframework.stereotype.Component

/**
 * Provides info regarding guts2 updates DB
 */
@Component
class Guts2StorageInfo(private val storage: Guts2UpdatesStorage) : StatusInfo {

    override fun gatherStatus(status: MutableMap<String, Any>) {
        status["pmp.guts2.used_disk_space"] = storage.getUsedDiskSpace()
    }

}
