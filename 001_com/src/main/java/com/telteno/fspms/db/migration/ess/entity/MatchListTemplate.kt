/*
 * A match list template is a named profile whose name Jackson reads from list_name. Cloning and
 * renaming both copy the template under the new name and leave the other fields unchanged.
 */
package com.telteno.fspms.db.migration.ess.entity

import com.fasterxml.jackson.annotation.JsonProperty
import com.telteno.fspms.db.migration.Profile

data class MatchListTemplate(
        @JsonProperty("list_name")
        override val name: String,
        @JsonProperty("enabled")
        val enabled: Boolean,
        val type: MatchListType,
        val filter: String,
        val description: String) : Profile<MatchListTemplate>() {

    /**
     * Applies to every oid, whether or not the template is enabled.
     */
    override fun isApplicableFor(oid: String) = true

    override fun cloneProfile(cloneName: String) = copy(name = cloneName)

    override fun withName(name: String) = copy(name = name)

    /**
     * Builds six table cells in this order, with a trailing null as the last cell.
     */
    override fun getColumnVisualRepresentations() = listOf(

            this.enabled.toString(),
            this.name,
            this.type.displayName,
            this.filter,
            this.description, null)

}
