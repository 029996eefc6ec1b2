/*
 * Relative time units, each pairing a short key with a Solr date-math unit; RelativeBoundary turns
 * weeks into days instead of using WEEKS' keyword.
 */
package com.telteno.fspms.api.search

enum class RelativeBoundaryType(val key: String, val solrKeyword: String) {
    HOURS("h", "HOUR"),
    DAYS("d", "DAY"),
    WEEKS("w", "UNSUPPORTED"),
    MONTHS("m", "MONTH")
}
