package com.telteno.fspms.connector.forwarding

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * Device info.
 *
 * @property id Device id.
 * @property name Host name. Prioritized first if not empty for alerts
 * @property winsName Alternative host name. Prioritized second if not empty for alerts
 * @property alias Alternative host name. Prioritized third if not empty for alerts
 * @property clientType Client type.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class SecurityEventDevice(
    val id: String,
    val name: String = "",
    val winsName: String = "",
    val alias: String = "",
    val clientType: SecurityEventProductType = SecurityEventProductType.UNDEFINED
) {
    /**
     * Name, then winsName, then alias. The first non-empty one wins, and empty strings count as
     * missing.
     */
    val hostName: String
        get() = when {
            name.isNotEmpty() -> name
            winsName.isNotEmpty() -> winsName
            // If all three are empty, reading hostName throws, so toMessage fails for that event.
            alias.isNotEmpty() -> alias
            else -> throw IllegalArgumentException("No name field is presented")
        }
}
