/*
 * Lists the ESS object types keyed by lowercase string ids, and lets Jackson build one from a JSON
 * string through forValue.
 */
package com.telteno.fspms.api.hostmessage.ess

import com.fasterxml.jackson.annotation.JsonCreator
import com.telteno.common.lang.Entity
import java.util.Locale

enum class EssObjectType(override val id: String) : Entity<String> {
    VIRUS("virus"),
    GRAYWARE("grayware"),
    ATTACHMENT("attachment"),
    SUSPICIOUS("suspicious_content"),
    QUARANTINE_FAILED("quarantine_failed"),
    SCANNING_ERROR("scanning_error"),
    RESTORED("restored"),
    RESTORING_ERROR("restoring_error");

    /**
     * forValue lowercases with Locale.ROOT, so "Suspicious_Content" yields SUSPICIOUS, and an
     * unmatched value fails at the !! with NullPointerException.
     */
    companion object {
        // Case-insensitive lookup by id; throws if no type matches
        @JvmStatic
        @JsonCreator
        fun forValue(objectType: String): EssObjectType =
            EssObjectType.values().find { it.id == objectType.lowercase(Locale.ROOT) }!!
    }
}
