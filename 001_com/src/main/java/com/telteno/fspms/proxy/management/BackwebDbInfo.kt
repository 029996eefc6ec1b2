/*
 * Adds the disk space used by the Backweb publisher to the status map; the bean exists only when
 * Backweb publishing is enabled.
 */
package com.telteno.fspms.proxy.management

import com.telteno.fspms.service.guts2.republish.BackwebPublisher
import com.telteno.fspms.service.guts2.republish.BackwebPublishingEnabledCondition
import org.springframework.context.annotation.Conditional
import org.springframework.stereotype.Component

/**
 * Provides Backweb DB info.
 */
@Component
@Conditional(BackwebPublishingEnabledCondition::class)
class BackwebDbInfo(private val publisher: BackwebPublisher) : StatusInfo {

    override fun gatherStatus(status: MutableMap<String, Any>) {
        // Overwrites any earlier value stored under this key.
        status["pmp.backweb.used_disk_space"] = publisher.getUsedDiskSpace()
    }
}
