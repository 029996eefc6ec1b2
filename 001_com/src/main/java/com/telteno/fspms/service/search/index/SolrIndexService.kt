package com.telteno.fspms.service.search.index

/**
 * Indexes objects in Solr.
 */
interface SolrIndexService {
    /**
     * Clears the Solr index and reindex all objects that should be indexed.
     */
    fun reindex()

    /**
     * Indexes latest software updates for all unique hosts.
     */
    fun indexLatestHostSoftwareUpdates()
}
