/*
 * Describes one folder entry that can be read under either of two key names per property, is
 * always written with the fixed keys "folder" and "include_subfolders", and is shown as a table
 * row.
 */
package com.telteno.fspms.api.ess

import com.fasterxml.jackson.annotation.JsonAlias
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.common.json.util.JsonSerializable
import com.telteno.common.json.util.field
import com.telteno.fspms.api.policy.CosmosTableItem

data class EssFolder(
    @JsonAlias("folder", "path")
      val path: String,
    @JsonAlias("include_subfolders", "recursive")
      val recursive: Boolean
): CosmosTableItem(), JsonSerializable {
    /**
     * The name mirrors path; the getter is hidden from Jackson so it adds no extra key.
     */
    @get:JsonIgnore
    override val name = path

    override fun writeJson(json: JsonGenerator) {
        json.writeStartObject()
        json.field("folder", this.path)
        json.field("include_subfolders", this.recursive)
        json.writeEndObject()
    }

    /**
     * Gives two columns, for example the path followed by "true" or "false".
     */
    override val columnVisualRepresentations: List<String> get() {
        return listOf(this.path, recursive.toString())
    }
}
