/*
 * Quarantine operation kinds, each carrying the action string it maps to.
 */
package com.telteno.fspms.api.quarantine

enum class QuarantineOperationType(val action: String) {
    UPLOAD("extract"),
    SUBMIT("submit")
}
