package com.telteno.fspms.service.dbupdate

/**
 * Notifies that a setting of the max. number of days since the last virus database
 * update has been changed
 */
data class OutdatedVirusDbPeriodUpdatedEvent(
    /** Max. number of days since the last virus database update */
    val days : Int,
)
