/*
 * Pairs a spam confidence level with the action to take, indexed by the level and written to JSON
 * by hand rather than through annotations.
 */
package com.telteno.fspms.db.migration.ess.entity

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.common.json.util.JsonSerializable
import com.telteno.common.json.util.field
import com.telteno.common.util.ResourceUtils
import com.telteno.fspms.db.migration.CosmosTableItem

data class SpamControlAction(
        val spamConfidenceLevel: Int,
        val action: Action
) : CosmosTableItem(), JsonSerializable {
    /**
     * The level becomes the index as text, so level 5 gives "5", and two entries with equal levels
     * share an index value.
     */
    override fun getIndexValues() = listOf(spamConfidenceLevel.toString())
    override fun getColumnVisualRepresentations() = listOf(
            ResourceUtils.getResourceString("scl", spamConfidenceLevel),
            action.displayName)

    override fun writeJson(json: JsonGenerator) {
        json.writeStartObject()
        // The level is written as a string and the action by its id, not by its display name.
        json.field("scl", spamConfidenceLevel.toString())
        json.field("action", action.id)
        json.writeEndObject()
    }
}
