/*
 * Models a quarantine cleanup rule as a Cosmos table item keyed by its category. It writes the
 * rule as a JSON object with the retention converted to seconds, and renders it as three display
 * columns with a localized unit label.
 */
package com.telteno.fspms.db.migration.ess.entity

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.common.json.util.JsonSerializable
import com.telteno.common.json.util.field
import com.telteno.common.util.ResourceUtils
import com.telteno.fspms.db.migration.CosmosTableItem
import java.time.temporal.ChronoUnit

data class QuarantineCleanupRule(
    val active: Boolean,
    val category: QuarantineCategory,
    val retentionPeriod: Pair<Int, ChronoUnit>
): CosmosTableItem(), JsonSerializable {
    override fun getIndexValues(): List<String> = listOf(category.categoryId)

    override fun writeJson(json: JsonGenerator) {
        with(json) {
            writeStartObject()
            field("enabled", active)
            field("quarantine_reason", category.id)

            // Count times the unit's duration in seconds, e.g. (30, DAYS) gives 30 * 86400 =
            // 2592000.
            field("retention_period", retentionPeriod.first * retentionPeriod.second.duration.seconds)
            writeEndObject()
        }
    }

    override fun getColumnVisualRepresentations(): List<String> {
        // The unit label is a resource key built from the lowercased enum name, e.g. DAYS becomes
        // "days", looked up relative to this class.
        return listOf(active.toString(), category.displayName, "${retentionPeriod.first} ${ResourceUtils.getResourceString(
            QuarantineCleanupRule::class.java, retentionPeriod.second.name.lowercase())}")
    }
}
