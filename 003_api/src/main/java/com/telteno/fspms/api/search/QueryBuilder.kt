package com.telteno.fspms.api.search

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import java.io.Serializable
import java.util.ArrayDeque
import java.util.UUID

/**
 * Builder class for FSPMS event queries.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class QueryBuilder(
    /**
     * Unique identifier of the query.
     *
     * Default value: random UUID
     */
    var id: String = UUID.randomUUID().toString(),

    /**
     * Human readable name of the query.
     */
    var name: String = "",

    /**
     * Collection of equals (`==`) conditions.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    val filters: MutableList<Pair<SearchField, String>> = mutableListOf(),

    /**
     * Collection of not-equals (`!=`) conditions.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    val negativeFilters: List<Pair<SearchField, String>> = mutableListOf(),

    /**
     * List of keywords used in a keyword search.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    var keywords: List<String> = mutableListOf(),

    /**
     * Enables/disables returning of documents. When disabled, the query limit is set to `0`.
     */
    var documentsEnabled: Boolean = true,

    /**
     * Limits number of returned documents.
     *
     * Ignored if [documentsEnabled] is false.
     */
    var documentsLimit: Int = 0,

    /**
     * List of fields to return from the search results.
     *
     * If empty, all fields will be returned.
     */
    val returnFields: MutableList<SearchField> = mutableListOf(),

    /**
     * List of fields to return from the search results for related documents.
     *
     * Default: `CommonField.HOST_ID` is present, which contains related host display name.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    val returnFieldsForRelatedDocs: MutableMap<SearchField, MutableList<SearchField>> = mutableMapOf(
        CommonField.HOST_ID to mutableListOf(HostField.HOST_DISPLAY_NAME)
    ),

    /**
     * List of field to sort the results by.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    val sorting: MutableList<SortConfig> = mutableListOf(),

    /**
     * Facet (aggregation) configurations requested by the query.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    val facets: MutableList<FacetConfigBuilder> = mutableListOf(),

    /**
     * List of child queries built after this query.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    val children: MutableList<QueryBuilderLink> = mutableListOf()
) : Serializable {

    /**
     * Remove all existing return fields, meaning all the available field will be returned.
     */
    fun returnAllFields() {
        with(returnFields) { clear() }
    }

    /**
     * Sort query search results in given [order] by given [field].
     */
    fun sortBy(field: SearchField, order: SortOrder) {
        with(sorting) { add(SortConfig(field, order)) }
    }

    /**
     * Add a query criteria that will return only documents with a non-empty value in a particular field.
     */
    fun fieldExists(field: SearchField) {
        with(filters) { add(fieldExistsFilter(field)) }
    }

    /**
     * Builds this query and its child queries in depth-first order.
     */
    fun build(): Sequence<Query> {
        // Each stack entry pairs an iterator over the siblings still to build with the query those
        // siblings are derived from.
        val processingStack = ArrayDeque<Pair<Iterator<QueryBuilderLink>, Query>>()
        var processingIterator = listOf(QueryBuilderLink(queryBuilder = this)).iterator()

        // The seed from all() only starts the chain; drop(1) removes it, so the first element is
        // this builder's own query.
        return generateSequence(all()) { res ->
            var result = res
            // Once a level's siblings are used up, resume the nearest unfinished ancestor level
            // and restore its parent query, so siblings derive from their common parent rather
            // than from each other.
            while (!processingIterator.hasNext()) {
                if (processingStack.isNotEmpty()) {
                    val p = processingStack.pop()
                    processingIterator = p.first
                    result = p.second
                } else {
                    break
                }
            }

            // Both the iterator and the stack are exhausted, so every builder has been visited and
            // the sequence ends.
            if (!processingIterator.hasNext()) {
                return@generateSequence null
            }

            val next = processingIterator.next()
            val nextResult = with(next) {
                // A disabled builder still yields a query, with limit 0.
                this.queryBuilder.scope(this.map(result)).id(this.queryBuilder.id)
                    .limit(if (this.queryBuilder.documentsEnabled) this.queryBuilder.documentsLimit else 0)
                    .returnFields(this.queryBuilder.returnFields)
                    .returnFieldsForRelatedDocs(this.queryBuilder.returnFieldsForRelatedDocs)
                    .sortBy(this.queryBuilder.sorting)
            }

            // Save the remaining siblings before descending. For a root with children A (child A1)
            // and B, the order is root, A, A1, B, and B derives from the root query.
            processingStack.push(processingIterator to result)
            processingIterator = next.queryBuilder.children.iterator()
            nextResult
        }.drop(1)
    }

    /**
     * Transform the [query]'s scope as specified by the builder.
     */
    @Suppress("LongMethod")
    internal fun scope(query: Query): Query {
        // Equals filters are applied in list order, then negative filters, then keywords.
        val queryWithFilters = this.filters.fold(query) { resultQuery: Query, filterValue: Pair<SearchField, String> ->
            resultQuery.filter(filterValue)
        }

        val queryWithNegativeFilters = this.negativeFilters.fold(queryWithFilters) { resultQuery: Query, filterValue: Pair<SearchField, String> ->
            resultQuery.negativeFilter(filterValue)
        }
        val queryWithKeywords = queryWithNegativeFilters.keywords(this.keywords)
        // Facets whose build() returns null are left out.
        val deferredFacets = this.facets.map { facet -> facet.build() }.filterNotNull()
        return with(queryWithKeywords) {
            this.replaceFacets(deferredFacets)
        }
    }
}
