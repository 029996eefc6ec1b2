package com.telteno.fspms.connector.cosmos

import com.telteno.common.sysconf.Setting

/**
 * Renaming a shortName changes the stored key and orphans values saved under the old one.
 */
enum class ConnectorSetting(val shortName: String) : Setting {
    /** Enable/disable PMP event forwarding to SIEM server */
    FORWARDING_ENABLED("forwarding.enabled"),

    /** SIEM server address */
    FORWARDING_ADDRESS("forwarding.address"),

    /** Transport protocol */
    FORWARDING_PROTOCOL("forwarding.protocol"),

    /** Data format */
    FORWARDING_FORMAT("forwarding.format"),

    /** Target PSB region */
    REGION("region"),

    /** Last forwarded event cursor */
    LAST_FORWARDED_EVENT_CURSOR("lastForwardedEventCursor");

    /**
     * The stored key is always the short name prefixed with "connector.", so FORWARDING_ENABLED is
     * stored as "connector.forwarding.enabled".
     */
    override val settingName: String
        get() = "connector.$shortName"
}
