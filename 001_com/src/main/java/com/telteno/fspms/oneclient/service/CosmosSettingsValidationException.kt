package com.telteno.fspms.oneclient.service

/**
 * Settings sent by a host failed validation against the Cosmos schema; [errors] tells which
 * setting (JSON path) failed and why.
 */
class CosmosSettingsValidationException(
    message: String,
    val errors: Set<CosmosSettingError>
) : RuntimeException(message) {

    /**
     * A data class compares by value, so repeated path and message pairs collapse in the set.
     */
    data class CosmosSettingError(val path: String, val msg: String)
}
