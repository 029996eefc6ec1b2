/*
 * Maps one spam confidence level to an action, both as a table row and as a JSON object. The
 * level, converted to a decimal string, is the row's name, its only index value and the JSON "scl"
 * field.
 */
package com.telteno.fspms.api.ess

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.common.json.util.JsonSerializable
import com.telteno.common.json.util.field
import com.telteno.common.util.ResourceUtils
import com.telteno.fspms.api.policy.CosmosTableItem

data class SpamControlAction(
  val spamConfidenceLevel: Int,
  val action: Action
) : CosmosTableItem(), JsonSerializable {
  override val name: String get() = spamConfidenceLevel.toString()

  override val indexValues: List<String> get() = listOf(spamConfidenceLevel.toString())

  override val columnVisualRepresentations: List<String> get() =
    listOf(
      ResourceUtils.getResourceString("scl", spamConfidenceLevel),
      action.displayName
    )

  override fun writeJson(json: JsonGenerator) {
    json.run {
      writeStartObject()
      field("scl", spamConfidenceLevel.toString())
      field("action", action.id)
      writeEndObject()
    }
  }
}
