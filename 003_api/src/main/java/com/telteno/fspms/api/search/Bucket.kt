/*
 * Carries one value with its count, plus optional nested facets and statistics that Jackson leaves
 * out of the JSON when they are empty.
 */
package com.telteno.fspms.api.search

import com.fasterxml.jackson.annotation.JsonInclude
import java.io.Serializable

data class Bucket(
    val value: String,
    val count: Long,
    @JsonInclude(JsonInclude.Include.NON_EMPTY) val facets: List<Facet> = emptyList(),
    @JsonInclude(JsonInclude.Include.NON_EMPTY) val statistics: Map<String, Any> = emptyMap()
) : Serializable {
    companion object {
        private const val serialVersionUID = -2404790L
    }
}
