/*
 * Adds in-memory Solr documents by passing each one to the update processor.
 */
package com.telteno.fspms.service.search

import org.apache.solr.common.SolrInputDocument
import org.apache.solr.request.SolrQueryRequest
import org.apache.solr.update.processor.UpdateRequestProcessor

internal data class AddUpdateDocs(val docs: List<SolrInputDocument>) : InVmContentStream() {

    override fun process(req: SolrQueryRequest, processor: UpdateRequestProcessor) {
        val command = createAddCommand(req)
        // One command object is reused, so clear() resets it between documents.
        docs.forEach { command.solrDoc = it; processor.processAdd(command); command.clear() }
    }
}
