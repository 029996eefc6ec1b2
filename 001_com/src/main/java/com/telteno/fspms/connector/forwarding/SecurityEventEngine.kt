/*
 * Names the engine that raised a security event, keyed in JSON by its id string; toMessage joins
 * that id with the action id, so "firewall" with "blocked" gives the type "firewall.blocked".
 */
package com.telteno.fspms.connector.forwarding

import com.fasterxml.jackson.annotation.JsonEnumDefaultValue
import com.fasterxml.jackson.annotation.JsonValue

enum class SecurityEventEngine(@field:JsonValue val id: String) {
    WEB_TRAFFIC_SCANNING("webTrafficScanning"),
    APPLICATION_CONTROL("applicationControl"),
    DEVICE_CONTROL("deviceControl"),
    DEEP_GUARD("deepGuard"),
    DATA_GUARD("dataGuard"),
    BROWSING_PROTECTION("browsingProtection"),
    CONNECTION_CONTROL("connectionControl"),
    REPUTATION_BASED_BROWSING("reputationBasedBrowsing"),
    WEB_CONTENT_CONTROL("webContentControl"),
    REALTIME_SCANNING("realtimeScanning"),
    INTEGRITY_CHECKER("integrityChecker"),
    FILE_SCANNING("fileScanning"),
    TAMPER_PROTECTION("tamperProtection"),
    FIREWALL("firewall"),
    MANUAL_SCANNING("manualScanning"),
    AMSI("amsi"),
    CONNECTOR("connector"),
    SETTING("setting"),
    /**
     * Fallback for unrecognised engine ids, used only when the mapper enables reading unknown enum
     * values as the default.
     */
    @JsonEnumDefaultValue UNKNOWN("unknown")
}
