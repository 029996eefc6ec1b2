/*
 * Mutable builder that becomes a FieldFacetConfig tree when built, or null when disabled; nested
 * builders are built recursively.
 */
package com.telteno.fspms.api.search

import java.io.Serializable

/**
 * A helper builder for creating [FacetConfig] instance.
 */
data class FacetConfigBuilder(
        val field: SearchField,
        var enabled: Boolean = true,
        var facetLimit: Int = 10,
        var nestedFacets: MutableList<FacetConfigBuilder> = mutableListOf(),
        var numberOfBuckets: Boolean = false,
        var allBucketsCount: Boolean = false,
) : Serializable {
    fun noLimit() {
        facetLimit = -1
    }

    fun build(): FacetConfig? {
        return if (enabled) {
            // A disabled nested builder returns null and mapNotNull drops it, so disabling a child
            // removes its whole subtree.
            FieldFacetConfig(field, facetLimit, numberOfBuckets, allBucketsCount, nestedFacets.mapNotNull { it.build() })
        } else {
            null
        }
    }
}
