package com.telteno.fspms.service.search

import com.telteno.fspms.api.search.CommonField
import com.telteno.fspms.api.search.HostField
import com.telteno.fspms.api.search.filterByType
import com.telteno.fspms.api.search.limit
import com.telteno.fspms.service.search.index.SolrDocumentListBuilder
import com.telteno.fspms.service.search.index.StubSolrIndexService
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * The embedded index core that SolrServer loads from the shipped solrconfig.xml and schema.xml.
 */
class SolrServerTest {

    @TempDir
    lateinit var solrHome: Path

    private fun indexHost(solr: SolrServer) = solr.index(SolrDocumentListBuilder().apply {
        startDocument("host", 7L)
        field(CommonField.DOMAIN_ID, "1/7/")
        field(HostField.HOST_DISPLAY_NAME, "alpha-ws")
        endDocument()
    }.build())

    private fun hostCount(solr: SolrServer) =
        SearchServiceImpl(solr, StubSolrIndexService()).search(filterByType("host").limit(10), 1).numFound

    /**
     * Documents are searchable once the index commits, and the index a server leaves is there on the
     * next start; an index that cannot be read is wiped, and the server starts on an empty one.
     */
    @Test
    fun anIndexCommitsKeepsItsDocumentsOverARestartAndIsWipedWhenBroken() {
        // Each server is disposed before the next one starts on the same solrHome.
        SolrServer(solrHome, 45000) { }.apply {
            indexHost(this)
            // An indexed document is not searchable before commit(), so the count goes from 0 to 1
            // only across the commit.
            assertEquals(0, hostCount(this))
            commit()
            assertEquals(1, hostCount(this))
            dispose()
        }
        // A new server on the same home finds the committed document without it being indexed
        // again.
        SolrServer(solrHome, 45000) { }.apply {
            assertEquals(1, hostCount(this))
            dispose()
        }

        // Overwrites every file of the committed index with three bytes, so the next start cannot
        // read it.
        Files.list(solrHome.resolve("data/index")).use { files -> files.forEach { Files.write(it, byteArrayOf(1, 2, 3)) } }
        SolrServer(solrHome, 45000) { }.apply {
            // The unreadable index is gone at start: nothing is found, and the same home takes and
            // commits new documents.
            assertEquals(0, hostCount(this))
            indexHost(this)
            commit()
            assertEquals(1, hostCount(this))
            dispose()
        }
    }
}
