/*
 * Runs an embedded Solr core inside the Spring context and offers indexing, querying, deletion and
 * commit against it. The index and its /update and /select handlers are resolved once, at
 * construction. Query goes to execute directly, and the write operations go through update, which
 * calls execute on the update handler. execute builds a local request, binds thread request info,
 * runs the handler, rethrows any handler error and turns the result into a QueryResponse. doStart
 * publishes the started event, and dispose closes the index at shutdown.
 */
package com.telteno.fspms.service.search

import com.telteno.commons.java.spring.context.AbstractSmartLifecycle
import java.nio.file.Path
import javax.annotation.PreDestroy
import org.apache.solr.client.solrj.response.QueryResponse
import org.apache.solr.common.SolrInputDocument
import org.apache.solr.common.params.ModifiableSolrParams
import org.apache.solr.common.params.MultiMapSolrParams
import org.apache.solr.common.params.SolrParams
import org.apache.solr.common.util.ContentStream
import org.apache.solr.request.LocalSolrQueryRequest
import org.apache.solr.request.SolrQueryRequest
import org.apache.solr.request.SolrRequestHandler
import org.apache.solr.request.SolrRequestInfo
import org.apache.solr.response.BinaryResponseWriter
import org.apache.solr.response.SolrQueryResponse
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.ApplicationEventPublisher
import org.springframework.stereotype.Component

@Component
class SolrServer(
    @Value("\${dataPath}/solr") solrHome: Path,
    @Value("\${solr.commitWithinMs:45000}") commitWithinMs: Int,
    private val eventPublisher: ApplicationEventPublisher
) : AbstractSmartLifecycle() {

    /**
     * loadIndex may wipe solrHome and rebuild it if loading fails, so constructing this bean can
     * erase existing index data.
     */
    private val index = loadIndex(solrHome)
    private val updateHandler = index.core.getRequestHandler("/update")
    private val searchHandler = index.core.getRequestHandler("/select")

    /**
     * A hard commit that waits for a new searcher, so committed changes are searchable once commit
     * returns.
     */
    private val commitParams = MultiMapSolrParams(
        mapOf(
            "commit" to arrayOf("true"),
            "softCommit" to arrayOf("false"),
            "waitSearcher" to arrayOf("true")
        )
    )

    /**
     * Default for writes: Solr commits by itself within commitWithinMs (45000 unless configured),
     * so changes are not visible at once.
     */
    private val commitWithinParams = ModifiableSolrParams(mapOf("commitWithin" to arrayOf(commitWithinMs.toString())))

    private val softCommitParams = ModifiableSolrParams(mapOf("softCommit" to arrayOf("true")))

    override fun doStart() {
        eventPublisher.publishEvent(SolrServerStartedEvent)
    }

    /**
     * softCommit true makes the new documents visible quickly without waiting for a hard commit.
     */
    fun index(documents: List<SolrInputDocument>, softCommit: Boolean = false) {
        update(params = if (softCommit) softCommitParams else commitWithinParams, contentStream = AddUpdateDocs(documents))
    }

    /**
     * The JSON request body is sent as the json parameter alongside the caller's params to the
     * /select handler.
     */
    fun query(params: SolrParams, jsonQuery: String) = this.execute(searchHandler, params + mapOf("json" to arrayOf(jsonQuery)))

    fun deleteByQuery(queries: List<String>, softCommit: Boolean = false) {
        update(params = if (softCommit) softCommitParams else commitWithinParams, contentStream = DeleteDocsByQuery(queries))
    }

    /**
     * Unlike the other writes, this has no soft commit option and always relies on commitWithin.
     */
    fun deleteById(ids: List<String>) = update(params = commitWithinParams, contentStream = DeleteDocsById(ids))

    fun commit() = update(params = commitParams)

    private fun update(params: SolrParams, contentStream: ContentStream? = null) {
        this.execute(updateHandler, params, contentStream)
    }

    /**
     * use closes the request after the response has been parsed. The content stream list stays
     * null when there is no body.
     */
    private fun execute(handler: SolrRequestHandler, params: SolrParams, contentStream: ContentStream? = null) = LocalSolrQueryRequest(index.core, params).use { req ->
        req.contentStreams = contentStream?.let { listOf(it) }
        runWithRequestInfo(req) { response ->
            index.core.execute(handler, req as SolrQueryRequest, response)
            // Handlers record failures on the response instead of throwing, so without this line
            // errors would pass silently.
            response.exception?.let { throw it }
            // The parsed result is wrapped with a null client.
            BinaryResponseWriter.getParsedResponse(req as SolrQueryRequest, response).let {
                QueryResponse(it, null)
            }
        }
    }

    @PreDestroy fun dispose() = index.close()

    // Solr components expect the thread-bound request info to be set while a handler runs.
    private inline fun <T> runWithRequestInfo(request: SolrQueryRequest, action: (SolrQueryResponse) -> T): T {
        try {
            return SolrQueryResponse().let { res ->
                SolrRequestInfo.setRequestInfo(SolrRequestInfo(request, res))
                action(res)
            }
        } finally {
            // Clearing in finally stops request info from lingering on the thread, even when the
            // handler throws.
            SolrRequestInfo.clearRequestInfo()
        }
    }
}
