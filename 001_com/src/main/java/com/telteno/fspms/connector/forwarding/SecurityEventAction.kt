/*
 * Maps each event action to the id string used for it in JSON, in both directions.
 */
package com.telteno.fspms.connector.forwarding

import com.fasterxml.jackson.annotation.JsonEnumDefaultValue
import com.fasterxml.jackson.annotation.JsonValue

enum class SecurityEventAction(@field:JsonValue val id: String) {
    NONE("none"),
    BLOCKED("blocked"),
    DISINFECTED("disinfected"),
    QUARANTINED("quarantined"),
    RENAMED("renamed"),
    DELETED("deleted"),
    UPDATED("updated"),
    ABORTED("aborted"),
    REPORTED("reported"),
    REPORTED_TO_USER("reportedToUser"),
    UNSPECIFIED("unspecified"),
    TRASHED("trashed"),
    REBOOT_REQUIRED("rebootRequired"),
    ALLOW("allow"),
    DENY("deny"),
    REMOVE("remove"),
    /**
     * Fallback for unrecognised ids, used only if the mapper enables reading unknown enum values
     * as the default.
     */
    @JsonEnumDefaultValue UNKNOWN("unknown")
}
