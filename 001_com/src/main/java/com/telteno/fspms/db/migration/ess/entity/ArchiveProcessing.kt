/*
 * Holds archive-processing settings as JSON; the annotation maps each camelCase property to a
 * snake_case key.
 */
package com.telteno.fspms.db.migration.ess.entity

import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.databind.annotation.JsonNaming

/**
 * For example, maxNestedArchives is read and written under max_nested_archives, and
 * actionOnPasswordProtectedArchives under action_on_password_protected_archives.
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy::class)
data class ArchiveProcessing(
    val enabled: Boolean,
    val included: String,
    val excluded: String,

    val maxNestedArchives: Int,
    val actionOnMaxNestedArchives: String,
    val actionOnPasswordProtectedArchives: String,

    val detectDisallowedFilesInsideArchives: Boolean,
    val disallowedFiles: String,
    val actionOnArchivesWithDisallowedFiles: String,
    val quarantine: Boolean
)
