package com.telteno.fspms.service.search

import com.telteno.fspms.api.search.SortConfig

// Reads the Solr sort expression of a sort config.
internal object SearchServiceImplAddSortingSortParameterClosure : (SortConfig) -> String {
    override fun invoke(receiver: SortConfig): String = receiver.solrQuery
}
