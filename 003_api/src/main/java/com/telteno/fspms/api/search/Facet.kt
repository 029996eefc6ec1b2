/*
 * Serializable facet aggregation result with field, bucket counts, limit and buckets; Jackson
 * leaves empty bucket lists out of JSON.
 */
package com.telteno.fspms.api.search

import com.fasterxml.jackson.annotation.JsonInclude
import java.io.Serializable

/**
 * Represents aggregation result based on [FacetConfig]
 */
data class Facet(
    val field: SearchField,
    val numberOfBuckets: Long,
    val allBucketsCount: Long,
    val limit: Int,
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    val buckets: List<Bucket> = listOf(),
): Serializable {
    companion object {
        /**
         * Pins the Java serialization stream identifier.
         */
        private const val serialVersionUID = -6784174970865424748L
    }
}
