package com.telteno.fspms.connector.forwarding

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * Account info.
 *
 * @property name Account name.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class SecurityEventAccount(
    val name: String
)
