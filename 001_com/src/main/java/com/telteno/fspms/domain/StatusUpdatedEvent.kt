/*
 * Event payload carrying the list of host statuses that were updated.
 */
package com.telteno.fspms.domain

data class StatusUpdatedEvent(
    val updatedStatuses: List<HostStatusData>
)
