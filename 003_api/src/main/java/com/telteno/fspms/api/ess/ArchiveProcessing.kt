/*
 * Holds archive-scanning settings and writes them as one JSON object through
 * TaskPartSerializer.writeJson. Three fields hold ids that are passed with matchLists to
 * getFilterById when writing. All other fields are written exactly as stored.
 */
package com.telteno.fspms.api.ess

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.databind.annotation.JsonNaming
import com.telteno.common.json.util.field

/**
 * Snake case maps maxNestedArchives to max_nested_archives, the same keys writeJson writes by
 * hand.
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy::class)
data class ArchiveProcessing(
        var enabled: Boolean = true,
        var included: String = "unsafe_files",
        var excluded: String = "nothing",
        var maxNestedArchives: Int = 3,
        var actionOnMaxNestedArchives: String = "drop_attachment",
        var actionOnPasswordProtectedArchives: String = "drop_attachment",
        var detectDisallowedFilesInsideArchives: Boolean = false,
        var disallowedFiles: String = "disallowed_files",
        var actionOnArchivesWithDisallowedFiles: String = "drop_attachment",
        var quarantine: Boolean = true
) : TaskPartSerializer {

    /**
     * Writes the fields in a fixed order, and messageTemplates is never read here.
     */
    override fun writeJson(json: JsonGenerator, messageTemplates: List<NotificationTemplate>, matchLists: List<MatchListTemplate>) {
        json.writeStartObject()
        json.field("enabled", enabled)
        // The included, excluded and disallowedFiles fields are written as getFilterById's result
        // for the stored id, not as the id itself.
        json.field("included", getFilterById(included, matchLists))
        json.field("excluded", getFilterById(excluded, matchLists))
        json.field("max_nested_archives", maxNestedArchives)
        json.field("action_on_max_nested_archives", actionOnMaxNestedArchives)
        json.field("action_on_password_protected_archives", actionOnPasswordProtectedArchives)
        json.field("detect_disallowed_files_inside_archives", detectDisallowedFilesInsideArchives)
        json.field("disallowed_files", getFilterById(disallowedFiles, matchLists))
        json.field("action_on_archives_with_disallowed_files", actionOnArchivesWithDisallowedFiles)
        json.field("quarantine", quarantine)
        json.writeEndObject()
    }

}
