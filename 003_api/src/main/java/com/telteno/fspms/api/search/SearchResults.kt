/*
 * Holds one page of search results as a serializable value for Jackson, which skips unknown
 * properties on input and empty facet, item and field lists on output; the two derived lists below
 * are kept out of the JSON.
 */
package com.telteno.fspms.api.search

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import java.io.Serializable

@JsonIgnoreProperties(ignoreUnknown = true)
data class SearchResults(
        val numFound: Long,
        val limit: Int,
        val dataSet: String,
        val dataSetId: String,
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        val facets: List<Facet> = emptyList(),
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        val items: List<SearchDocument> = emptyList(),
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        val fields: List<Pair<SearchField, Long>> = emptyList()
) : Serializable {
    /**
     * Recomputed from items on every access, one id per item in the same order.
     */
    @get:JsonIgnore
    val docIds: List<String>
        get() = items.map(SearchDocument::id)

    /**
     * Computed once at construction; only fields that support faceting are kept, sorted by
     * SearchFieldComparator, and the Long paired with each field is dropped.
     */
    @get:JsonIgnore
    val facetingFields: List<SearchField> = fields.map { it.first }.filter { it.supportsFaceting }.sortedWith(SearchFieldComparator)

    companion object {
        private const val serialVersionUID = -3878370035659046279L
    }
}
