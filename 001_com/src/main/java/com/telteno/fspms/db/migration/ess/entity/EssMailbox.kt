/*
 * Describes one mailbox by name, both as a single-column table row and as JSON.
 */
package com.telteno.fspms.db.migration.ess.entity

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.common.json.util.JsonSerializable
import com.telteno.common.json.util.write
import com.telteno.fspms.db.migration.CosmosTableItem

data class EssMailbox(val name : String) : CosmosTableItem(), JsonSerializable {
    override fun getColumnVisualRepresentations(): List<String> = listOf(name)

    /**
     * The name is written as a bare value, with no enclosing object or key.
     */
    override fun writeJson(json: JsonGenerator) {
        json.write(name)
    }
}
