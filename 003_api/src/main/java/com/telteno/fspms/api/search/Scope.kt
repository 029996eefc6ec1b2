/*
 * Holds field/value filter pairs, negative filter pairs and keywords for a search; all three lists
 * default to empty, and the value is serializable.
 */
package com.telteno.fspms.api.search

import java.io.Serializable

data class Scope(
    val filters: List<Pair<SearchField, String>> = emptyList(),
    val negativeFilters: List<Pair<SearchField, String>> = emptyList(),
    val keywords: List<String> = emptyList()
) : Serializable
