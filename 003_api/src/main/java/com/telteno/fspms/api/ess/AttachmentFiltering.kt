/*
 * Holds attachment-filtering settings, which Jackson reads from snake_case keys, with a default
 * for every setting. When written back out, each filter or template reference is first passed,
 * together with the caller's match lists or message templates, to a lookup helper. The helper's
 * result is what lands in the JSON object.
 */
package com.telteno.fspms.api.ess

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.databind.annotation.JsonNaming
import com.telteno.common.json.util.field

@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy::class)
data class AttachmentFiltering(
    var enabled: Boolean = false,
    var included: String = "disallowed_files",
    var excluded: String = "nothing",
    var quarantine: Boolean = true,
    var doNotQuarantineTheseAttachments: String =  "nothing",
    var replacementTemplate: String = "replacement_text",
): TaskPartSerializer {
    /**
     * Keys here match the names Jackson derives under SnakeCaseStrategy, for example
     * doNotQuarantineTheseAttachments becomes do_not_quarantine_these_attachments, so reading and
     * writing use the same keys; the two booleans are written as stored.
     */
    override fun writeJson(json: JsonGenerator, messageTemplates: List<NotificationTemplate>, matchLists: List<MatchListTemplate>) {
        json.writeStartObject()
        json.field("enabled", enabled)
        json.field("included", getFilterById(included, matchLists))
        json.field("excluded", getFilterById(excluded, matchLists))
        json.field("quarantine", quarantine)
        json.field("do_not_quarantine_these_attachments", getFilterById(doNotQuarantineTheseAttachments, matchLists))
        json.field("replacement_template", getFieldById(replacementTemplate, messageTemplates))
        json.writeEndObject()
    }
}
