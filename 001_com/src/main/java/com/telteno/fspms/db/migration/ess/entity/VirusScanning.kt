/*
 * Immutable record of virus-scanning settings for Jackson; each field is a non-null constructor
 * property.
 */
package com.telteno.fspms.db.migration.ess.entity

import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.databind.annotation.JsonNaming

/**
 * Snake-case naming maps each property to its JSON name, e.g. attemptToDisinfect to
 * attempt_to_disinfect.
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy::class)
data class VirusScanning (
        val enabled: Boolean,
        val included: String,
        val excluded: String,
        val attemptToDisinfect: Boolean,
        val exclusionList: String,
        val quarantine: Boolean,
        val doNotQuarantineTheseInfections: String,
        val replacementTemplate: String)
