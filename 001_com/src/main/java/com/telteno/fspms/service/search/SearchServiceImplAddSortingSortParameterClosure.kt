package com.telteno.fspms.service.search

import com.telteno.fspms.api.search.SortConfig

// Reads the Solr sort expression of a sort config.
internal object SearchServiceImplAddSortingSortParameterClosure : (SortConfig) -> String? {
    /**
     * Gives null when the config has no Solr sort expression.
     */
    override fun invoke(receiver: SortConfig): String? = receiver.solrQuery
}
