package com.telteno.psp.backend.missingupdates

/**
 * Changes of host installation logs in one status batch, by host id. removed holds the ids of
 * updates whose log entries hosts stopped reporting.
 */
data class UpdateInstallationStatusEvent(
    val added: Map<Long, List<UpdateInstallationStatus>>,
    val updated: Map<Long, List<UpdateInstallationStatus>>,
    val removed: Map<Long, List<Int>>
)
