/*
 * Builds the embedded Solr container and its fspm core under solrHome. loadIndex makes one
 * attempt. On SolrException it logs, resets the folder and tries once more, and a second failure
 * propagates to the caller.
 */
@file:JvmName("SolrServerKt")

package com.telteno.fspms.service.search

import com.telteno.common.io.IOUtils
import java.io.IOException
import java.nio.file.Path
import org.apache.solr.common.SolrException
import org.apache.solr.core.CoreContainer
import org.apache.solr.core.NodeConfig.NodeConfigBuilder
import org.apache.solr.core.SolrCore
import org.slf4j.LoggerFactory

internal val logger = LoggerFactory.getLogger(SolrServer::class.java)

// A broken index is wiped and recreated once.
internal fun loadIndex(solrHome: Path): Index {
    try {
        return createCoreContainer(solrHome).let { Index(it, loadCore(it)) }
    } catch (e: SolrException) {
        logger.warn("Could not load search index, cleaning the index", e)
        try {
            // A cleaning IOException is only logged. The retry still runs on whatever is left in
            // the folder.
            IOUtils.resetFolder(solrHome)
        } catch (e: IOException) {
            logger.warn("Error while cleaning search index", e)
        }
        return createCoreContainer(solrHome).let { Index(it, loadCore(it)) }
    }
}

private fun createCoreContainer(solrHome: Path): CoreContainer {
    // load() must run before getCore can find the core.
    return CoreContainer(NodeConfigBuilder("fspm", solrHome).build(), CorePropertiesResourceLocator(solrHome)).apply { load() }
}

private fun loadCore(coreContainer: CoreContainer): SolrCore = coreContainer.getCore("fspm")
