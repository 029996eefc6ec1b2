/*
 * Maps each JSON severity id to the messaging Severity used for alerts, with INFO as the Jackson
 * default.
 */
package com.telteno.fspms.connector.forwarding

import com.fasterxml.jackson.annotation.JsonEnumDefaultValue
import com.fasterxml.jackson.annotation.JsonValue
import com.telteno.fspms.api.hostmessage.Severity

enum class SecurityEventSeverity(@field:JsonValue val id: String, val messagingSeverity: Severity) {
    @JsonEnumDefaultValue INFO("info", Severity.INFO),
    WARNING("warning", Severity.WARNING),
    /**
     * Critical events are raised as SECURITY_ALERT.
     */
    CRITICAL("critical", Severity.SECURITY_ALERT)
}
