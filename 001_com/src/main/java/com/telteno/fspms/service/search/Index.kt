/*
 * Pairs an open Solr core with its container so both are released together by close.
 */
package com.telteno.fspms.service.search

import org.apache.solr.core.CoreContainer
import org.apache.solr.core.SolrCore

/**
 * Represents search index with open connections
 */
class Index(
        val container: CoreContainer,
        val core: SolrCore) {

    fun close() {
        // The core closes before its container shuts down; parts already closed are skipped.
        if (!core.isClosed) core.close()
        if (!container.isShutDown) container.shutdown()
        logger.info("Closed search index")
    }
}
