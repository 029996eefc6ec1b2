/*
 * Hands each in-memory stream the request and processor so it applies its own updates.
 */
package com.telteno.fspms.service.search

import org.apache.solr.common.util.ContentStream
import org.apache.solr.handler.loader.ContentStreamLoader
import org.apache.solr.request.SolrQueryRequest
import org.apache.solr.response.SolrQueryResponse
import org.apache.solr.update.processor.UpdateRequestProcessor

object InVmLoader : ContentStreamLoader() {

    /**
     * A stream of any other type fails this cast with a ClassCastException.
     */
    override fun load(req: SolrQueryRequest, rsp: SolrQueryResponse, stream: ContentStream, processor: UpdateRequestProcessor) {
        (stream as InVmContentStream).process(req, processor)
    }
}
