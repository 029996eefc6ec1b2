/*
 * Holds a task's virus scanning settings with defaults and writes them as one JSON object. The
 * string settings are ids. The filter fields are resolved against matchLists and the replacement
 * template against messageTemplates, while the boolean flags are written as they are.
 */
package com.telteno.fspms.api.ess

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.databind.annotation.JsonNaming
import com.telteno.common.json.util.field

/**
 * The snake-case naming applies only to Jackson's own property mapping; writeJson below spells out
 * every field name itself.
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy::class)
data class VirusScanning(
  var enabled: Boolean = true,
  var included: String = "unsafe_files",
  var excluded: String = "nothing",
  var attemptToDisinfect: Boolean = true,
  var exclusionList: String = "nothing",
  var quarantine: Boolean = true,
  var doNotQuarantineTheseInfections: String = "mass_mailer_worms",
  var replacementTemplate: String = "replacement_text"
) : TaskPartSerializer {
  override fun writeJson(
    json: JsonGenerator,
    messageTemplates: List<NotificationTemplate>,
    matchLists: List<MatchListTemplate>
  ) {
    json.run {
      writeStartObject()
      field("enabled", enabled)
      field("included", getFilterById(included, matchLists))
      field("excluded", getFilterById(excluded, matchLists))
      field("attempt_to_disinfect", attemptToDisinfect)
      field("exclusion_list", getFilterById(exclusionList, matchLists))
      field("quarantine", quarantine)
      field("do_not_quarantine_these_infections", getFilterById(doNotQuarantineTheseInfections, matchLists))
      // Unlike the other ids, this one is looked up among messageTemplates, not matchLists.
      field("replacement_template", getFieldById(replacementTemplate, messageTemplates))
      writeEndObject()
    }
  }
}
