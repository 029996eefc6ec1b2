/*
 * Deletes documents by id, issuing one delete per id through a single reused command that is
 * cleared after each call.
 */
package com.telteno.fspms.service.search

import org.apache.solr.request.SolrQueryRequest
import org.apache.solr.update.processor.UpdateRequestProcessor

internal data class DeleteDocsById(val ids: List<String>) : InVmContentStream() {

    override fun process(req: SolrQueryRequest, processor: UpdateRequestProcessor) {
        val command = createDeleteCommand(req)
        ids.forEach { command.id = it; processor.processDelete(command); command.clear() }
    }
}
