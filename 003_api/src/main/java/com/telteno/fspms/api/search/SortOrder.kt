/*
 * Sort directions, each carrying the lowercase keyword Solr expects.
 */
package com.telteno.fspms.api.search

enum class SortOrder(val solrKey: String) { ASC("asc"), DESC("desc") }
