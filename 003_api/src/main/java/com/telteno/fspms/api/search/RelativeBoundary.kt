package com.telteno.fspms.api.search

/**
 * Only the lower bound is built here, always relative to NOW.
 */
data class RelativeBoundary(val offset: Int, val type: RelativeBoundaryType) : TimeRangeBoundary {

    // Solr has no week unit, so weeks are expressed as days
    override val lowerBoundSolrQuery: String
        get() = "NOW-" + when (type) {
            // Weeks become days, so an offset of 2 yields "NOW-14DAY".
            RelativeBoundaryType.WEEKS -> "${offset * 7}${RelativeBoundaryType.DAYS.solrKeyword}"
            else -> "$offset${type.solrKeyword}"
        }

}
