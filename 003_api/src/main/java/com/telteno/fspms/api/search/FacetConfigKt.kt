/*
 * Helpers that create FieldFacetConfig values and attach them to a Query or QueryBuilder. The
 * Query helpers return changed copies through copy, while the QueryBuilder helpers add
 * FacetConfigBuilder entries to its facets list. The no-limit and single-value variants differ
 * only in the limit they pass, -1 or 1.
 */
package com.telteno.fspms.api.search

fun Query.fieldFacet(field: SearchField, limit: Int, numberOfBuckets: Boolean = false, allBucketsCount: Boolean = false, nestedFacet: (() -> FacetConfig)? = null): Query {
    // Appends instead of replacing, so repeated calls stack facets, even for the same field.
    return copy(facets = facets + FieldFacetConfig(field, limit, numberOfBuckets, allBucketsCount, nestedFacet.toConfigList()))
}
fun Query.fieldFacetNoLimit(field: SearchField, numberOfBuckets: Boolean = false, allBucketsCount: Boolean = false, nestedFacet: (() -> FacetConfig)? = null): Query {
    return fieldFacet(field, -1, numberOfBuckets, allBucketsCount, nestedFacet)
}

fun fieldFacetWithLimit(field: SearchField, limit: Int, numberOfBuckets: Boolean = false, allBucketsCount: Boolean = false, nestedFacet: (() -> FacetConfig)? = null): FieldFacetConfig {
    return FieldFacetConfig(field, limit, numberOfBuckets, allBucketsCount, nestedFacet.toConfigList())
}
fun fieldFacetNoLimit(field: SearchField, numberOfBuckets: Boolean = false, allBucketsCount: Boolean = false, nestedFacet: (() -> FacetConfig)? = null): FieldFacetConfig {
    return fieldFacetWithLimit(field, -1, numberOfBuckets, allBucketsCount, nestedFacet)
}
fun fieldFacetSingleValue(field: SearchField, numberOfBuckets: Boolean = false, allBucketsCount: Boolean = false, nestedFacet: (() -> FacetConfig)? = null): FieldFacetConfig {
    return fieldFacetWithLimit(field, 1, numberOfBuckets, allBucketsCount, nestedFacet)
}

/**
 * The nested supplier is called at once, a single time, giving at most one nested facet; null
 * gives none.
 */
private fun (() -> FacetConfig)?.toConfigList(): List<FacetConfig> = if (this != null) listOf(this()) else listOf()

/**
 * Replacing facets also clears fieldsFacet, so a query switched to plain facets never keeps the
 * fields facet.
 */
fun Query.replaceFacets(facets: List<FacetConfig>): Query = this.copy(facets = facets, fieldsFacet = false)
fun Query.replaceFacets(facet: FacetConfig): Query = replaceFacets(listOf(facet))

/**
 * Runs the configuration block before adding the builder, and returns the Boolean result of the
 * list add.
 */
inline fun QueryBuilder.facet(facetField: SearchField, facetConfig: FacetConfigBuilder.() -> Unit = {}) =
        facets.add(FacetConfigBuilder(facetField).apply(facetConfig))
fun QueryBuilder.facetWithAllStats(facetField: SearchField): Boolean = facet(facetField) {
    numberOfBuckets = true
    allBucketsCount = true
}

/**
 * Builds a fresh Query whose only set property is this facet; every other property keeps its
 * default.
 */
fun statisticsFacet(config: StatisticsFacetConfig): Query = Query(facets = listOf(config))

fun Query.withFieldsFacet(): Query = this.copy(fieldsFacet = true)

/**
 * Removes every facet and clears fieldsFacet, leaving the query with no aggregation at all.
 */
fun Query.noFacets(): Query = this.copy(facets = listOf(), fieldsFacet = false)
