package com.telteno.fspms.reporting.security

/**
 * Immutable holder of a user name, a locale string and a list of role names.
 */
internal data class SuccessAuthenticationResponseBody(
    val user: String,
    val locale: String,
    val roles: List<String>,
)
