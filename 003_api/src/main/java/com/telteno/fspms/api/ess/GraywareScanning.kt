/*
 * Holds grayware-scanning settings, which Jackson reads from snake_case keys, with a default for
 * each one, and writes them back as one JSON object under matching keys.
 */
package com.telteno.fspms.api.ess

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.databind.annotation.JsonNaming
import com.telteno.common.json.util.field

@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy::class)
data class GraywareScanning(
    var enabled: Boolean = true,
    var action: String = "pass_through",
    var exclusionList: String = "nothing",
    var quarantine: Boolean = true,
    var doNotQuarantineTheseGrayware: String =  "nothing",
    var replacementTemplate: String = "replacement_text"
): TaskPartSerializer {
    /**
     * The action string and both booleans are written verbatim. exclusion_list and
     * do_not_quarantine_these_grayware are first passed to the lookup helper with the caller's
     * match lists. replacement_template is passed to its helper with the message templates.
     */
    override fun writeJson(json: JsonGenerator, messageTemplates: List<NotificationTemplate>, matchLists: List<MatchListTemplate>) {
        json.writeStartObject()
        json.field("enabled", enabled)
        json.field("action", action)
        json.field("exclusion_list", getFilterById(exclusionList, matchLists))
        json.field("quarantine", quarantine)
        json.field("do_not_quarantine_these_grayware", getFilterById(doNotQuarantineTheseGrayware, matchLists))
        json.field("replacement_template", getFieldById(replacementTemplate, messageTemplates))
        json.writeEndObject()
    }
}
