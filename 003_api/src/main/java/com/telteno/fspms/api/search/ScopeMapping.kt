/*
 * Pairs a from/to pair of search fields with a Scope, which defaults to EVERYTHING.
 */
package com.telteno.fspms.api.search

import java.io.Serializable

data class ScopeMapping(
    val fromToFields: Pair<SearchField, SearchField>,
    val scope: Scope = EVERYTHING
) : Serializable
