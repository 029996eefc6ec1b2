/*
 * Holds attachment-filtering settings as JSON, with camelCase properties mapped to snake_case
 * keys, for example replacementTemplate to replacement_template.
 */
package com.telteno.fspms.db.migration.ess.entity

import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.databind.annotation.JsonNaming

@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy::class)
data class AttachmentFiltering (
    val enabled : Boolean,
    val included : String,
    val excluded : String,
    val quarantine : Boolean,
    val doNotQuarantineTheseAttachments : String,
    val replacementTemplate : String
)
