/*
 * Immutable record of grayware scanning settings that Jackson reads and writes as JSON.
 */
package com.telteno.fspms.db.migration.ess.entity

import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.databind.annotation.JsonNaming

/**
 * Snake-case naming maps doNotQuarantineTheseGrayware to the JSON key
 * do_not_quarantine_these_grayware.
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy::class)
data class GraywareScanning(
        val enabled: Boolean,
        val action: String,
        val exclusionList: String,
        val quarantine: Boolean,
        val doNotQuarantineTheseGrayware: String,
        val replacementTemplate: String
)
