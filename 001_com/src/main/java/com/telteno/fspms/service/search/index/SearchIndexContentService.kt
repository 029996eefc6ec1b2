package com.telteno.fspms.service.search.index

import com.telteno.common.json.util.JsonUtils
import com.telteno.common.json.util.write
import com.telteno.commons.java.spring.security.AdminIsRoot
import com.telteno.fspms.api.search.CommonField
import com.telteno.fspms.api.search.valueIn
import com.telteno.fspms.api.security.UserOwnsDomains
import com.telteno.fspms.service.search.SolrServer
import com.telteno.fspms.service.search.limit
import com.telteno.fspms.service.search.query
import java.io.StringWriter
import org.apache.solr.common.params.MultiMapSolrParams
import org.springframework.stereotype.Service

/**
 * Provides index content
 */
@Service
class SearchIndexContentService(private val solrServer: SolrServer) {
    /**
     * Returns [count] documents of type [documentType].
     * the list may be empty if the index does not contain any matches
     */
    @AdminIsRoot
    fun getDocuments(count: Int, documentType: String): IndexContent =
            getDocs(count, documentType, longArrayOf())

    /**
     * Returns [count] documents of type [documentType] belonging to any of the domains listed in [domainIds].
     * the list may be empty if the index does not contain any matches
     */
    fun getDocuments(count: Int, documentType: String, @UserOwnsDomains vararg domainIds: Long): IndexContent {
        // An empty list would drop the domain filter and return documents from every domain, so
        // non-root callers must name at least one domain.
        if (domainIds.isEmpty()) throw IllegalArgumentException("domainId must be specified")
        return getDocs(count, documentType, domainIds)
    }

    private fun getDocs(count: Int, documentType: String, domainIds: LongArray): IndexContent {
        // The params stay empty because the whole request, including the filters, travels as the
        // JSON body.
        val params = MultiMapSolrParams(emptyMap())
        val s = StringWriter()

        JsonUtils.jsonFactory().createGenerator(s).apply {
            writeStartObject()
            query("*:*")
            writeFieldName("filter")
            writeStartArray()

            // A blank type adds no filter, so documents of every type are returned.
            if (documentType.isNotBlank()) {
                write("${CommonField.TYPE}:$documentType")
            }
            if (domainIds.isNotEmpty()) {
                write("${CommonField.DOMAIN_ID}:${valueIn(domainIds)}")
            }

            writeEndArray()
            limit(count)
            writeEndObject()
            flush()
        }

        // The total count comes from numFound, which can be larger than the number of documents
        // returned, since that is capped by count.
        return solrServer.query(params, s.toString()).let {
            IndexContent(it.results.numFound, domainIds.toList(), it.results)
        }
    }

}
