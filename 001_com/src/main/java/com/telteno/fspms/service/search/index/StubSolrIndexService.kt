/*
 * Registered as the solrIndexService bean when SolrIndexingDisabledCondition matches; it logs at
 * construction, and its index operations return at once.
 */
package com.telteno.fspms.service.search.index

import org.eclipse.jetty.util.log.Log
import org.springframework.context.annotation.Conditional
import org.springframework.stereotype.Service

/**
 * Does not index anything. Used when solr is disabled.
 */
@Service("solrIndexService")
@Conditional(SolrIndexingDisabledCondition::class)
class StubSolrIndexService : SolrIndexService {
    init {
        Log.getLogger(StubSolrIndexService::class.java).info("Solr indexing is disabled, using stub index service..")
    }

    /**
     * Leaves the index untouched and raises nothing.
     */
    override fun reindex() {
    }

    override fun indexLatestHostSoftwareUpdates() {
    }
}
