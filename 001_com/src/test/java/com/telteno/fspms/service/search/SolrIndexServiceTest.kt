package com.telteno.fspms.service.search

import com.telteno.fspms.api.domain.CompositeDomain
import com.telteno.fspms.api.domain.operation.AddDomains
import com.telteno.fspms.api.search.AlertField
import com.telteno.fspms.api.search.CommonField
import com.telteno.fspms.api.search.HostField
import com.telteno.fspms.api.search.SearchService
import com.telteno.fspms.api.search.SoftwareUpdateStatus
import com.telteno.fspms.api.search.SwupUpdateField
import com.telteno.fspms.api.search.filter
import com.telteno.fspms.api.search.filterByType
import com.telteno.fspms.api.search.keyword
import com.telteno.fspms.api.search.limit
import com.telteno.fspms.api.su.SoftwareUpdateService
import com.telteno.fspms.service.search.SearchContext.Companion.ROOT_ID
import com.telteno.fspms.service.search.index.SolrIndexService
import com.telteno.psp.backend.missingupdates.MissingUpdateChangedEvent
import com.telteno.psp.service.su.Category
import com.telteno.psp.service.su.Severity
import com.telteno.psp.service.su.SoftwareUpdate
import java.nio.file.Path
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * SolrIndexServiceImpl filling the embedded index from the database, the domain tree events and the
 * software update log, and SearchServiceImpl finding the documents.
 */
class SolrIndexServiceTest {

    @TempDir
    lateinit var dataPath: Path

    @Test
    fun reindexPutsTheTreeHostsAndTheStoredAlertsInTheIndexWhereFieldsKeywordsAndDomainsFindThem() {
        SearchContext(dataPath).use { search ->
            val alpha = search.addHost("alpha-ws")
            // Branch is a composite domain under the root, so that a search limited to it can be
            // told apart from one at the root.
            val branch = search.tree.add(AddDomains.Builder.newDomains()
                .domain(CompositeDomain.compositeDomain().name("Branch").build()).childOf(ROOT_ID).build())
                .getValue(ROOT_ID)[0]
            val beta = search.addHost("beta-ws", parentId = branch)
            search.addInfectionAlert(beta, "EICAR-Test-File", System.currentTimeMillis())

            // Rebuilds the index from the database; the SQL-inserted alert is in the index only
            // after this.
            search.bean<SolrIndexService>().reindex()

            val service = search.bean<SearchService>()
            val byName = service.search(filter(HostField.HOST_DISPLAY_NAME to "alpha-ws").limit(10), ROOT_ID)
            // Host documents have ids of the form "host.<domain id>".
            assertEquals(listOf("host.$alpha"), byName.items.map { it.id })
            assertEquals("host", byName.dataSet)
            // "beta" matches the host named "beta-ws" as a keyword, not only as an exact field
            // value.
            assertEquals(listOf("host.$beta"), service.search(keyword("beta").limit(10), ROOT_ID).items.map { it.id })
            // Searching under the branch finds only its host, not alpha under the root.
            assertEquals(listOf("host.$beta"), service.search(filterByType("host").limit(10), branch).items.map { it.id })

            val alerts = service.search(filter(AlertField.INFECTION_NAME to "EICAR-Test-File").limit(10), ROOT_ID)
            // An alert's HOST_ID holds the same "host.<id>" form as the host document's id, which
            // links the two.
            assertEquals(listOf("host.$beta"), alerts.items.map { it[CommonField.HOST_ID] })
            assertEquals("alert", alerts.dataSet)
            // The only alert is beta's, so none are found under alpha.
            assertEquals(0, service.search(filterByType("alert").limit(10), alpha).numFound)
        }
    }

    /**
     * Hosts added to and deleted from the tree reach the index through the domain tree events,
     * visible once the index commits.
     */
    @Test
    fun hostsAddedToAndDeletedFromTheTreeFollowInTheIndex() {
        SearchContext(dataPath).use { search ->
            val solr = search.bean<SolrServer>()
            val service = search.bean<SearchService>()
            val gamma = search.addHost("gamma-ws")
            // Tree events index the host at once, but a search sees it only after a commit.
            solr.commit()
            assertEquals(listOf("host.$gamma"), service.search(filterByType("host").limit(10), ROOT_ID).items.map { it.id })

            search.tree.delete(gamma)
            solr.commit()
            assertEquals(0, service.search(filterByType("host").limit(10), ROOT_ID).numFound)
        }
    }

    /**
     * A missing update reported by a host becomes a "missing" document; when the host stops
     * reporting it, the stopped-reporting time turns it into "not_reported_anymore".
     */
    @Test
    fun softwareUpdatesFollowTheHostReportsFromMissingToNoLongerReported() {
        SearchContext(dataPath).use { search ->
            val host = search.addHost("delta-ws")
            val updateId = search.bean<SoftwareUpdateService>().softwareUpdateDictionary.getKey(SoftwareUpdate(-1, null,
                "MS21-001", "Windows 10", null, "kb1.msu", Category.SECURITY_UPDATE, Severity.CRITICAL, "Microsoft",
                "Cumulative Update 1", "https://updates.example.test/1", "CVE-2021-1", "KB1"))
            val indexer = search.bean<SolrIndexService>()
            val service = search.bean<SearchService>()
            val query = filterByType("swup_update").limit(10)

            // The first map gives each host's missing updates with the time they were reported.
            // The log feeds the index only when indexLatestHostSoftwareUpdates runs.
            search.context.publishEvent(MissingUpdateChangedEvent(mapOf(host to mapOf(updateId to 1_600_000_000_000L)), emptyMap()))
            indexer.indexLatestHostSoftwareUpdates()
            val missing = service.search(query, ROOT_ID).items.single()
            assertEquals(SoftwareUpdateStatus.MISSING.key, missing[SwupUpdateField.SWUP_STATUS])
            assertEquals("host.$host", missing[CommonField.HOST_ID])
            assertEquals("Cumulative Update 1", missing[SwupUpdateField.SWUP_UPDATE_NAME])

            // The second map lists updates a host stopped reporting. The same document changes
            // status and is not added again, hence a single item.
            search.context.publishEvent(MissingUpdateChangedEvent(emptyMap(), mapOf(host to listOf(updateId))))
            indexer.indexLatestHostSoftwareUpdates()
            assertEquals(listOf(SoftwareUpdateStatus.NOT_REPORTED_ANYMORE.key),
                service.search(query, ROOT_ID).items.map { it[SwupUpdateField.SWUP_STATUS] })
        }
    }

    /**
     * The start of a server whose index is empty (new, or wiped) builds it from the database.
     */
    @Test
    fun aStartOnAnEmptyIndexBuildsItFromTheDatabase() {
        // The first start leaves out the reindex. Deleting the index directory leaves the database
        // in dataPath with the host in it.
        SearchContext(dataPath).use { it.addHost("zeta-ws") }
        dataPath.resolve("solr").toFile().deleteRecursively()

        // With autoReindex, the start finds the index empty and rebuilds it from the database.
        SearchContext(dataPath, autoReindex = true).use { search ->
            assertEquals(listOf("zeta-ws"),
                search.bean<SearchService>().search(filterByType("host").limit(10), ROOT_ID).items.map { it.hostName })
        }
    }
}
