/*
 * Describes one folder both as a table row and as a JSON object.
 */
package com.telteno.fspms.db.migration.ess.entity

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.common.json.util.JsonSerializable
import com.telteno.common.json.util.field
import com.telteno.fspms.db.migration.CosmosTableItem

data class EssFolder (val path : String, val recursive : Boolean) : CosmosTableItem(), JsonSerializable {
    /**
     * The columns are path, then recursive rendered as "true" or "false".
     */
    override fun getColumnVisualRepresentations(): List<String> = listOf(path, recursive.toString())

    /**
     * The JSON keys, "folder" and "include_subfolders", differ from the property names.
     */
    override fun writeJson(json: JsonGenerator) {
        with(json) {
            writeStartObject()
            field("folder", path)
            field("include_subfolders", recursive)
            writeEndObject()
        }
    }
}
