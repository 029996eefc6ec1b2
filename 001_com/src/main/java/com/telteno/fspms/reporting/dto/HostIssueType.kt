package com.telteno.fspms.reporting.dto

import com.fasterxml.jackson.annotation.JsonValue
import java.util.Locale

/**
 * Problems counted over connected hosts in the report summary.
 */
enum class HostIssueType {
    /**
     * Renaming a constant changes the JSON value written for it.
     */
    RTS_DISABLED,
    FW_DISABLED,
    OUTDATED_VIRUS_DB,
    NO_SECURITY_CLOUD_CONN;

    /**
     * Jackson writes each constant as its lowercase name, e.g. FW_DISABLED becomes "fw_disabled".
     */
    @get:JsonValue
    val jsonValue: String
        get() = name.toLowerCase(Locale.ROOT)
}
