/*
 * Writes the latest virus definitions update into the caller's status map: its version, its
 * release date in epoch milliseconds, and whether the checker reports the definitions as outdated.
 */
package com.telteno.fspms.proxy.management

import com.telteno.fspms.api.dbupdate.DbUpdateService
import com.telteno.fspms.api.dbupdate.WaitingForDbUpdatesException
import com.telteno.fspms.service.dbupdate.VirusDefinitionsChecker
import org.springframework.stereotype.Component

@Component
internal class VirusDefinitionsInfo(
    private val dbUpdateService: DbUpdateService,
    private val virusDefinitionsChecker: VirusDefinitionsChecker
) : StatusInfo {

    override fun gatherStatus(status: MutableMap<String, Any>) {
        // A WaitingForDbUpdatesException is caught and ignored, so gathering simply ends at the
        // point it was thrown.
        try {
            dbUpdateService.latestDbUpdate.let {
                // The three keys are written only when the version is non-null and not blank;
                // otherwise none of them are added.
                it.versionString?.takeIf { version -> version.isNotBlank() }?.let { updateVersionString ->
                    status["pmp.guts2.update_version"] = updateVersionString
                    status["pmp.guts2.update_release_date"] = it.releaseDate.toEpochMilli()
                    status["pmp.guts2.db_outdated"] = virusDefinitionsChecker.isOutdated()
                }
            }
        } catch (e: WaitingForDbUpdatesException) {
        }
    }
}
