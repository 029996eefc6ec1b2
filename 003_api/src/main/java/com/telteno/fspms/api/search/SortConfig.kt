/*
 * Pairs a field with an order; solrQuery, which is left out of JSON, renders text such as "name
 * asc".
 */
package com.telteno.fspms.api.search

import com.fasterxml.jackson.annotation.JsonIgnore
import java.io.Serializable

data class SortConfig(val field: SearchField, val order: SortOrder): Serializable {
    @get:JsonIgnore val solrQuery: String get() = "${this.field.fieldName} ${order.solrKey}"
}
