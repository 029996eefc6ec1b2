package com.telteno.psp.backend.missingupdates

import com.telteno.psp.service.su.InstallationResult

/**
 * Installation log entry of one update on a host; timestamp in epoch milliseconds.
 */
data class UpdateInstallationStatus(
    val updateId: Int,
    val timestamp: Long,
    val installationResult: InstallationResult?
)
