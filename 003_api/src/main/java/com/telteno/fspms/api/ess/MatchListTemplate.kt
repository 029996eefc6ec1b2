/*
 * Defines a match list profile that records which kind of list it is and a filter string, plus a
 * lookup that returns the filter of the template with a given id.
 */
package com.telteno.fspms.api.ess

import com.fasterxml.jackson.annotation.JsonProperty
import com.telteno.fspms.api.policy.profiles.Profile

data class MatchListTemplate(
        @JsonProperty("list_name") override val name: String,
        @JsonProperty("enabled") val enabled: Boolean,
        val type: MatchListType,
        val filter: String,
        val description: String) : Profile<MatchListTemplate>() {
    override fun isApplicableFor(oid: String): Boolean =
            if (enabled) {
                // Applicable only when enabled and the oid appears among the oids of this
                // template's own type.
                MatchListType.values().filter { oid in it.oids }.contains(type)
            } else false

    override fun cloneProfile(cloneName: String): MatchListTemplate =
            copy(name = cloneName)

    override fun withName(name: String): MatchListTemplate =
            copy(name = name)

    override val columnVisualRepresentations: List<String?> get() =
            listOf(enabled.toString(), name, type.displayName, filter, description, null)
}

/**
 * An unknown id yields an empty string; among duplicate ids the first in list order wins.
 */
fun getFilterById(id: String, matchLists: List<MatchListTemplate>): String =
        matchLists.firstOrNull { it.id == id }?.filter ?: ""
