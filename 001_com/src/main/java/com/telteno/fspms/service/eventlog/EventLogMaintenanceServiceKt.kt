@file:JvmName("EventLogMaintenanceServiceKt")

package com.telteno.fspms.service.eventlog

/**
 * Revision of inconsistency fix for documents of type `swup_update`.
 */
const val INCONSISTENT_SWUP_DOCUMENTS_FIX_REVISION = 4
