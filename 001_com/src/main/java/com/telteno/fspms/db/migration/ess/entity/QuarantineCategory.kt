/*
 * Quarantine categories, each pairing a numeric id string with a snake-case category name.
 */
package com.telteno.fspms.db.migration.ess.entity

import com.telteno.common.lang.DisplayableEntity

enum class QuarantineCategory(override val id: String, val categoryId: String) : DisplayableEntity {

    INFECTED("200", "infected"),

    SUSPICIOUS("300", "suspicious"),

    DISALLOWED_ATTACHMENTS("400", "disallowed_attachments"),

    SPAM("500", "spam"),

    /**
     * Scan failure has the lowest id, "100", although it is declared fifth.
     */
    SCAN_FAILURE("100", "scan_failure"),

    GRAYWARE("700", "grayware")
}
