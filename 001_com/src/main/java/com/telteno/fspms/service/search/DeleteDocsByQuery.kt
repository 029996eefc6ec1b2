/*
 * Deletes the documents matching each query in turn, reusing one delete command whose query is
 * overwritten on every pass.
 */
package com.telteno.fspms.service.search

import org.apache.solr.request.SolrQueryRequest
import org.apache.solr.update.processor.UpdateRequestProcessor

internal data class DeleteDocsByQuery(val queries: List<String>) : InVmContentStream() {

    override fun process(req: SolrQueryRequest, processor: UpdateRequestProcessor) {
        val command = createDeleteCommand(req)

        queries.forEach { query ->
            command.query = query
            processor.processDelete(command)
        }
    }
}
