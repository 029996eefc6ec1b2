/*
 * Adds the software-update database release date to the caller's status map, and adds no key when
 * the update service returns no date.
 */
package com.telteno.fspms.proxy.management

import com.telteno.fspms.api.su.SoftwareUpdatesDbUpdateService
import org.springframework.stereotype.Component

@Component
internal class SwupDbInfo(private val swupDbUpdateService: SoftwareUpdatesDbUpdateService) : StatusInfo {
    override fun gatherStatus(status: MutableMap<String, Any>) {
        swupDbUpdateService.getChannelReleaseDate()?.let { status["pmp.software_updater.db_release_date"] = (it) }
    }
}
