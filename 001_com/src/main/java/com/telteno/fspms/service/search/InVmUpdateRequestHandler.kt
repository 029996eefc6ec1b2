/*
 * Update request handler whose every request is loaded by the single stateless InVmLoader, so its
 * payloads must be InVmContentStream objects.
 */
package com.telteno.fspms.service.search

import org.apache.solr.handler.ContentStreamHandlerBase
import org.apache.solr.request.SolrQueryRequest
import org.apache.solr.update.processor.UpdateRequestProcessor

class InVmUpdateRequestHandler : ContentStreamHandlerBase() {
    override fun getDescription() = "Add / delete documents in single VM without serialization"

    override fun newLoader(req: SolrQueryRequest, processor: UpdateRequestProcessor) = InVmLoader
}
