package com.telteno.fspms.reporting.dto

import com.fasterxml.jackson.annotation.JsonValue
import java.util.Locale

/**
 * Host counts of the report summary: connected now, registered or deleted in the period.
 */
enum class HostState {
    /**
     * Renaming a constant changes the JSON value written for it.
     */
    CONNECTED,
    REGISTERED,
    DELETED;

    /**
     * Jackson writes each constant as its lowercase name, e.g. CONNECTED becomes "connected".
     */
    @get:JsonValue
    val jsonValue: String
        get() = name.toLowerCase(Locale.ROOT)
}
