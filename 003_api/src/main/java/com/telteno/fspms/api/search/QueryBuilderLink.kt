/*
 * Links a child QueryBuilder with an optional field pair; map applies that pair, or returns the
 * query unchanged.
 */
package com.telteno.fspms.api.search

import java.io.Serializable

data class QueryBuilderLink(
    val mapFromToFields: Pair<SearchField, SearchField>? = null,
    val queryBuilder: QueryBuilder
) : Serializable {

    fun map(query: Query) = mapFromToFields?.let { query.map(it) } ?: query

}
