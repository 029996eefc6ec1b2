/*
 * Lists the product types a security event can carry, each tied to the string used for it in JSON.
 * Jackson writes and reads the enum by id, not by constant name. UNDEFINED is the Jackson default
 * for unrecognised ids, which applies when the mapper enables reading unknown enum values as the
 * default.
 */
package com.telteno.fspms.connector.forwarding

import com.fasterxml.jackson.annotation.JsonEnumDefaultValue
import com.fasterxml.jackson.annotation.JsonValue
import com.telteno.common.util.ResourceUtils

/**
 * With JsonValue on the id field, COMPUTER_PROTECTION serializes as "computerProtection".
 */
enum class SecurityEventProductType(@field:JsonValue val id: String) {
    COMPUTER_PROTECTION("computerProtection"),
    COMPUTER_PROTECTION_PREMIUM("computerProtectionPremium"),
    MAC_COMPUTER_PROTECTION("macComputerProtection"),
    ENDPOINT_DETECTION_AND_RESPONSE("endpointDetectionAndResponse"),
    COMPUTER_PROTECTION_PLUS_RDR("computerProtectionPlusRdr"),
    COMPUTER_PROTECTION_PREMIUM_PLUS_RDR("computerProtectionPremiumPlusRdr"),
    MAC_COMPUTER_PROTECTION_PLUS_RDR("macComputerProtectionPlusRdr"),
    MAC_RDR("macRdr"),
    RDR_SERVER("rdrServer"),
    SERVER_PROTECTION_PREMIUM_PLUS_RDR("serverProtectionPremiumPlusRdr"),
    SERVER_PROTECTION("serverProtection"),
    SERVER_PROTECTION_PREMIUM("serverProtectionPremium"),
    LINUX_PROTECTION("linuxProtection"),
    LINUX_PROTECTION_PLUS_RDR("linuxProtectionPlusRdr"),
    RADAR("radar"),
    CONNECTOR("connector"),
    /**
     * Only used for unknown ids when the mapper's default-value feature is on; otherwise an
     * unknown id fails deserialization.
     */
    @JsonEnumDefaultValue UNDEFINED("undefined");

    /**
     * Looks the resource string up by id on every access; nothing is cached.
     */
    val localized: String
        get() = ResourceUtils.getResourceString(id)
}
