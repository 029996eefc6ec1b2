/*
 * Settings for a facet on one search field, with limit, offset, bucket-count flags and child
 * facets nested beneath it.
 */
package com.telteno.fspms.api.search

data class FieldFacetConfig(
    val field: SearchField,
    val limit: Int = 0,
    val numberOfBuckets: Boolean = false,
    val allBucketsCount: Boolean = false,
    val nestedFacets: List<FacetConfig> = emptyList(),
    val offset: Int = 0,
) : FacetConfig
