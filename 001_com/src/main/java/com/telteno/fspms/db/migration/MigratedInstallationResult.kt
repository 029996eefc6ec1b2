/*
 * Lists installation outcomes, each with a numeric id. The ids run from 1 to 15, and
 * MANUAL_DOWNLOAD_DONE additionally takes -11, the negative of MANUAL_DOWNLOAD_REQUIRED.
 * Serialization uses the name, not the id.
 */
package com.telteno.fspms.db.migration

import com.fasterxml.jackson.annotation.JsonValue

internal enum class MigratedInstallationResult(val id: Int) {
    INSTALLATION_NOT_STARTED(1),
    DOWNLOAD_SUCCESSFUL(2),
    DOWNLOAD_ERROR(3),
    INSTALLATION_SUCCESSFUL(4),
    INSTALLATION_ERROR(5),
    INSTALLATION_STATUS_UNKNOWN(6),
    SIGNATURE_VERIFICATION_ERROR(7),
    NO_SIGNATURE(8),
    INSTALLATION_HUNG(9),
    EXCLUDED(10),
    MANUAL_DOWNLOAD_REQUIRED(11),
    MANUAL_DOWNLOAD_DONE(-11),
    INSTALLATION_SUCCESSFUL_PENDING_REBOOT(12),
    INSTALLATION_CANCELLED(13),
    CONTINUE_AFTER_REBOOT(14),
    PENDING_USER_ACTION(15),
    ;

    /* Jackson writes the constant as its lowercase name. */
    @JsonValue
    fun key(): String {
        // lowercase() with no argument uses the root locale, so INSTALLATION_HUNG becomes
        // installation_hung whatever the system locale is.
        return name.lowercase()
    }

}
