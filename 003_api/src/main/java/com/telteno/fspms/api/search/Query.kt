/*
 * Builds immutable search query descriptions: top-level functions create a starting Query and
 * extension functions refine it, each returning a copy through the data-class copy. Filters,
 * negative filters, filter removal and keywords go into the scope of the last mapping when
 * mappings exist, or into the initial scope otherwise. Calling map first therefore redirects every
 * later scope edit into the new mapping.
 */
package com.telteno.fspms.api.search

import java.io.Serializable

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
     * Read from lastScope, so keywords placed on the initial scope stop counting for scoring once
     * any mapping exists.
     */
    val scoringKeywords: List<String> get() = lastScope.keywords

    /**
     * With mappings [a, b], this is b.scope. With no mappings, it is initialScope.
     */
    val lastScope: Scope get() = if (scopeMappings.isEmpty()) initialScope else scopeMappings.last().scope
}

//Functions common to all queries
infix fun Query.id(id: String) = copy(id = id)
infix fun Query.limit(limit: Int) = copy(limit = limit)
infix fun Query.offset(offset: Int) = copy(offset = offset)

//Queries with scope
fun filter(filter: Pair<SearchField, String>) = Query(initialScope = Scope(filters = listOf(filter)))
fun filterByType(solrDocumentType: String) = filter(CommonField.TYPE to solrDocumentType)

// Modifies the scope of the last mapping, or the initial scope when there are no mappings
infix fun Query.filter(filter: Pair<SearchField, String>) = if (scopeMappings.isEmpty()) {
    copy(initialScope = initialScope.addFilter(filter))
} else {
    // dropLast(1) plus the edited last mapping keeps the order: [a, b] becomes [a, b'], where b'
    // carries the extra filter.
    copy(scopeMappings = scopeMappings.dropLast(1) + scopeMappings.last().addFilter(filter))
}

/**
 * Follows the same targeting rule as filter, but appends to negativeFilters instead.
 */
infix fun Query.negativeFilter(filter: Pair<SearchField, String>) = if (scopeMappings.isEmpty()) {
    copy(initialScope = initialScope.addNegativeFilter(filter))
} else {
    copy(scopeMappings = scopeMappings.dropLast(1) + scopeMappings.last().addNegativeFilter(filter))
}

fun Query.filterByType(solrDocumentType: String) = filter(CommonField.TYPE to solrDocumentType)

/**
 * The time range is turned into its solrQuery string and added as an ordinary positive filter.
 */
fun Query.filterTime(pair: Pair<SearchField, TimeRange>) = filter(pair.first to pair.second.solrQuery)

/**
 * Pairs the field with "*", and fieldExists adds that pair as a normal filter.
 */
fun fieldExistsFilter(field: SearchField) = field to "*"
fun Query.fieldExists(field: SearchField) = filter(fieldExistsFilter(field))

/**
 * Drops every positive filter on that field, but only in the targeted scope. Negative filters and
 * earlier mappings stay untouched.
 */
fun Query.removeFilter(field: SearchField) = if (scopeMappings.isEmpty()) {
    copy(initialScope = initialScope.removeFilter(field))
} else {
    copy(scopeMappings = scopeMappings.dropLast(1) + scopeMappings.last().removeFilter(field))
}

/**
 * Appends to the existing list, so sort configs added earlier come first. noSorting clears the
 * list.
 */
fun Query.sortBy(field: SearchField, order: SortOrder) = copy(sorting = sorting + SortConfig(field, order))
fun Query.sortBy(sorting: List<SortConfig>) = copy(sorting = this.sorting + sorting)

/**
 * For example, longArrayOf(1, 2, 3) gives "(1 2 3)", and an empty array gives "()".
 */
fun valueIn(values: LongArray) = values.joinToString(" ", "(", ")")
fun valueIn(values: Iterable<Any?>) = values.joinToString(" ", "(", ")")
/**
 * The cast makes the argument match only the top-level Iterable<Any?> overload rather than this
 * extension.
 */
fun SearchField.valueIn(values: Iterable<String>) = this to valueIn(values as Iterable<Any?>)

//Keyword queries
fun keywords(keywords: List<String>) = Query(initialScope = if (keywords.isEmpty()) EVERYTHING else Scope(keywords = keywords))
fun keywords(vararg keywords: String) = keywords(listOf(*keywords))
fun keyword(keyword: String) = keywords(keyword)

/**
 * Appends to the keywords already in the targeted scope instead of replacing them.
 */
fun Query.keywords(keywords: List<String>) = if (scopeMappings.isEmpty()) {
    copy(initialScope = initialScope.addKeywords(keywords))
} else {
    copy(scopeMappings = scopeMappings.dropLast(1) + scopeMappings.last().addKeywords(keywords))
}

fun Query.keywords(vararg keywords: String) = keywords(listOf(*keywords))
fun Query.keyword(keyword: String) = keywords(keyword)

fun map(fromToFields: Pair<SearchField, SearchField>) = Query(scopeMappings = listOf(ScopeMapping(fromToFields)))
/**
 * Each call appends a mapping, and its scope becomes lastScope for later filters, keywords and
 * scoring.
 */
infix fun Query.map(fromToFields: Pair<SearchField, SearchField>) = copy(scopeMappings = scopeMappings + ScopeMapping(fromToFields))

fun all() = Query()

fun Query.noSorting() = copy(sorting = emptyList())
/**
 * Sets limit to 0 and also clears any sorting.
 */
fun Query.noDocuments() = (this limit 0).noSorting()
fun Query.returnFields(fields: List<SearchField>) = copy(returnFields = fields)
fun Query.returnFields(vararg fields: SearchField) = returnFields(listOf(*fields))
/**
 * An empty vararg sets returnFields to an empty list, the same value as the default.
 */
fun Query.returnAllFields() = returnFields()

/**
 * Replaces the whole map. The pair overload below adds one entry, or overwrites the entry for an
 * existing key.
 */
infix fun Query.returnFieldsForRelatedDocs(fields: Map<SearchField, List<SearchField>>) = copy(returnFieldsForRelatedDocs = fields)
infix fun Query.returnFieldsForRelatedDocs(entry: Pair<SearchField, List<SearchField>>) = copy(returnFieldsForRelatedDocs = returnFieldsForRelatedDocs + entry)


//Utilities
private fun Scope.addFilter(filter: Pair<SearchField, String>) = copy(filters = filters + filter)
private fun Scope.addNegativeFilter(filter: Pair<SearchField, String>) = copy(negativeFilters = negativeFilters + filter)
private fun ScopeMapping.addFilter(filter: Pair<SearchField, String>) = copy(scope = scope.addFilter(filter))
private fun ScopeMapping.addNegativeFilter(filter: Pair<SearchField, String>) = copy(scope = scope.addNegativeFilter(filter))
private fun ScopeMapping.removeFilter(field: SearchField) = copy(scope = scope.removeFilter(field))
/**
 * Removes every filter whose field equals the given one, whatever its value.
 */
private fun Scope.removeFilter(field: SearchField) = copy(filters = filters.filter { it.first != field })
private fun Scope.addKeywords(keywords: List<String>) = copy(keywords = this.keywords + keywords)
private fun ScopeMapping.addKeywords(keywords: List<String>) = copy(scope = scope.addKeywords(keywords))

/**
 * A Scope with all defaults, used as Query's default initial scope and for empty keyword lists.
 */
val EVERYTHING = Scope()
