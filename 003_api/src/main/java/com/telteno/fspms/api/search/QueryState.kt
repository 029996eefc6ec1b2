/*
 * Bundles a query builder with a published flag, a definition scope and a domain id that defaults
 * to 1, as one serializable value.
 */
package com.telteno.fspms.api.search

import com.telteno.fspms.api.policy.DefinitionScope
import java.io.Serializable

data class QueryState(
    val queryBuilder: QueryBuilder,
    val isPublished: Boolean,
    val definitionScope: DefinitionScope,
    val domainId: Long = 1L
) : Serializable
