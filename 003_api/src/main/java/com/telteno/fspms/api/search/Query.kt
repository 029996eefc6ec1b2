package com.telteno.fspms.api.search

import java.io.Serializable

/**
 * Serializable, so every property type must be serializable too.
 */
data class Query(
    val id: String = "",
    /**
     * The initial scope of the query. There
     * might be additional scoping rules, but these are
     * defined in scopeMappings.
     */
    val initialScope: Scope = EVERYTHING,
    /**
     * The scope mappings applied for the query.
     * The scope of the last mapping replaces the initial scope.
     */
    val scopeMappings: List<ScopeMapping> = emptyList(),
    val facets: List<FacetConfig> = emptyList(),
    val sorting: List<SortConfig> = emptyList(),
    val limit: Int = 0,
    val returnFields: List<SearchField> = emptyList(),
    /**
     * Return fields from related scopes
     */
    val returnFieldsForRelatedDocs: Map<SearchField, List<SearchField>> = emptyMap(),
    val fieldsFacet: Boolean = false,
    val offset: Int = 0
): Serializable {
    /**
     * Scoring keywords come from the effective last scope, not necessarily initialScope.
     */
    fun getScoringKeywords(): List<String> = getLastScope().keywords

    /**
     * Falls back to initialScope only when scopeMappings is empty; otherwise only the final
     * mapping's scope counts, and earlier mappings are ignored here.
     */
    fun getLastScope(): Scope = if (scopeMappings.isEmpty()) initialScope else scopeMappings.last().scope
}
