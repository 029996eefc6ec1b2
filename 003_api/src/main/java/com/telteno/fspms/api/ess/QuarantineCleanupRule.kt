/*
 * Describes one quarantine cleanup rule as a table row keyed by its category id and as a JSON
 * object. The display columns show the retention amount with a localized unit name. The JSON
 * output converts the amount to seconds instead.
 */
package com.telteno.fspms.api.ess

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.common.json.util.JsonSerializable
import com.telteno.common.json.util.field
import com.telteno.common.util.ResourceUtils
import com.telteno.fspms.api.policy.CosmosTableItem
import java.time.temporal.ChronoUnit
import java.util.Locale

data class QuarantineCleanupRule(
  val active: Boolean,
  val category: QuarantineCategory,
  val retentionPeriod: Pair<Int, ChronoUnit>
) : CosmosTableItem(), JsonSerializable {
  override val name: String get() = category.id

  override val indexValues: List<String> get() = listOf(category.id)

  override fun writeJson(json: JsonGenerator) {
    json.run {
      writeStartObject()
      field("enabled", active)
      field("quarantine_reason", category.id)
      // retention period is written in seconds
      field("retention_period", retentionPeriod.first * retentionPeriod.second.duration.seconds)
      writeEndObject()
    }
  }

  override val columnVisualRepresentations: List<String> get() =
    listOf(
      active.toString(),
      category.displayName,
      "${retentionPeriod.first} ${ResourceUtils.getResourceString(QuarantineCleanupRule::class.java, retentionPeriod.second.name.toLowerCase(Locale.ROOT))}"
    )
}
