/*
 * Indexes 1205 host documents and six alert documents once, then checks what SearchServiceImpl
 * returns for facets, time ranges, paging, keywords, child queries, exports and rejected input.
 * The per-class lifecycle lets the non-static @BeforeAll method fill the shared solr and service
 * fields that every test reads, and @AfterAll disposes the index. The last argument of search is a
 * domain id: hosts with an index below 5 and all alerts lie under domain 2, the other hosts under
 * domain 3, and everything under 1.
 */
package com.telteno.fspms.service.search

import com.telteno.common.util.NotFoundException
import com.telteno.common.util.time.formatToUTC
import com.telteno.fspms.api.search.AlertField
import com.telteno.fspms.api.search.CommonField
import com.telteno.fspms.api.search.DateBoundary
import com.telteno.fspms.api.search.HostField
import com.telteno.fspms.api.search.QueryBuilder
import com.telteno.fspms.api.search.QueryBuilderLink
import com.telteno.fspms.api.search.RelativeBoundary
import com.telteno.fspms.api.search.RelativeBoundaryType
import com.telteno.fspms.api.search.SortOrder
import com.telteno.fspms.api.search.TimeRange
import com.telteno.fspms.api.search.UnknownField
import com.telteno.fspms.api.search.facet
import com.telteno.fspms.api.search.fieldFacet
import com.telteno.fspms.api.search.filter
import com.telteno.fspms.api.search.filterByType
import com.telteno.fspms.api.search.filterTime
import com.telteno.fspms.api.search.hostId
import com.telteno.fspms.api.search.keyword
import com.telteno.fspms.api.search.limit
import com.telteno.fspms.api.search.offset
import com.telteno.fspms.api.search.sortBy
import com.telteno.fspms.api.search.toSearchField
import com.telteno.fspms.api.search.toTimeRange
import com.telteno.fspms.service.search.index.SolrDocumentListBuilder
import com.telteno.fspms.service.search.index.StubSolrIndexService
import java.io.ByteArrayOutputStream
import java.nio.file.Path
import java.time.LocalDate
import java.time.ZoneId
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.apache.solr.common.SolrException
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir

/**
 * SearchServiceImpl answering the query DSL over the embedded index (SolrServer on dataPath/solr),
 * filled with host and alert documents built the way the indexers build them. The documents are
 * indexed once; the tests only read.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SearchServiceTest {

    private lateinit var solr: SolrServer
    private lateinit var service: SearchServiceImpl

    /** Noon of a fixed day in the server time zone; day boundaries are the server's. */
    private val day = LocalDate.of(2021, 3, 10)
    /**
     * Epoch milliseconds of the fixed day's midnight in the system zone. dayEnd is the last
     * millisecond before the next midnight, so dayStart - 1 and dayEnd + 1 fall on the
     * neighbouring days.
     */
    private val dayStart = day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
    private val dayEnd = day.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() - 1

    @BeforeAll
    fun indexDocuments() {
        solr = SolrServer(dataPath.resolve("solr"), 45000) { }
        service = SearchServiceImpl(solr, StubSolrIndexService())
        val builder = SolrDocumentListBuilder(2000)
        (0 until 1205).forEach { i ->
            builder.startDocument("host", 100L + i)
            // Hosts 0 to 4 get the path 1/2/<id>/ and the other 1200 get 1/3/<id>/, so domain
            // filters find 5 and 1200 hosts.
            builder.field(CommonField.DOMAIN_ID, "1/${if (i < 5) 2 else 3}/${100 + i}/")
            // Zero-padding to four digits makes name order equal index order, so host-0999 sorts
            // before host-1000.
            builder.field(HostField.HOST_DISPLAY_NAME, "host-%04d".format(i))
            // Every third index, 0, 3 and so on up to 1203, gets the first product: that is 402
            // hosts, leaving 803 with the second. Among hosts 0 to 4 the split is 2 and 3.
            builder.field(HostField.PRODUCT, if (i % 3 == 0) "Server Security 14" else "Client Security 15")
            builder.endDocument()
        }
        val now = System.currentTimeMillis()
        // Six alerts with ids 0 to 5, all on host 100 in domain 2: one millisecond before the
        // day's start, at its start, at its end, one millisecond after its end, one hour ago and
        // two days ago.
        listOf(dayStart - 1, dayStart, dayEnd, dayEnd + 1, now - 3_600_000, now - 2 * 86_400_000).forEachIndexed { i, time ->
            builder.startDocument("alert", i.toLong())
            builder.field(CommonField.DOMAIN_ID, "1/2/100/")
            builder.field(CommonField.HOST_ID, hostId(100))
            builder.field(AlertField.TIMESTAMP, formatToUTC(time))
            builder.field(AlertField.INFECTION_NAME, "EICAR-Test-File")
            builder.endDocument()
        }
        // commit makes the indexed documents visible to the searches in the tests.
        solr.index(builder.build())
        solr.commit()
    }

    @AfterAll
    fun closeIndex() = solr.dispose()

    companion object {
        // Static through the companion, so JUnit injects the directory before the @BeforeAll
        // method runs.
        @TempDir
        lateinit var dataPath: Path
    }

    @Test
    fun aFieldFacetCountsTheMatchingDocumentsOfEachValue() {
        val results = service.search(filterByType("host").fieldFacet(HostField.PRODUCT, 10), 2)

        // Domain 2 holds hosts 0 to 4, whose products split 3 and 2. The buckets come highest
        // count first.
        assertEquals(5, results.numFound)
        assertEquals("host", results.dataSet)
        // Only the facet is filled; no items come back.
        assertEquals(emptyList(), results.items)
        val facet = results.facets.single()
        assertEquals(HostField.PRODUCT, facet.field)
        assertEquals(listOf("Client Security 15" to 3L, "Server Security 14" to 2L), facet.buckets.map { it.value to it.count })
    }

    @Test
    fun timeRangesIncludeBothEndsOfTheDaysOfTheirDatesAndRelativeOnesEndNow() {
        fun count(range: TimeRange) = service.search(filterByType("alert").filterTime(AlertField.TIMESTAMP to range), 1).numFound

        val noon = dayStart + 12 * 3_600_000
        // Both date boundaries widen to the whole day, so dayStart and dayEnd match while the two
        // alerts one millisecond outside do not.
        assertEquals(2, count(TimeRange(DateBoundary(noon), DateBoundary(noon))))
        // With no start, everything up to dayEnd counts: dayStart - 1, dayStart and dayEnd, but
        // not the two recent alerts.
        assertEquals(3, count(TimeRange(to = DateBoundary(noon))))
        // Relative ranges end now. One day covers only the alert from an hour ago, and one week
        // adds the one from two days ago.
        assertEquals(1, count(TimeRange(RelativeBoundary(1, RelativeBoundaryType.DAYS))))
        assertEquals(2, count(TimeRange(RelativeBoundary(1, RelativeBoundaryType.WEEKS))))
        // The string form parses back to the equivalent relative range, and the day-rounded
        // seven-day form maps to the default TimeRange().
        assertEquals(TimeRange(RelativeBoundary(2, RelativeBoundaryType.WEEKS)), "[NOW-14DAY TO NOW]".toTimeRange())
        assertEquals(TimeRange(), "[NOW/DAY-6DAYS TO NOW/DAY+1DAY]".toTimeRange())
    }

    @Test
    fun pagesFollowTheSortingAndTheTotalCountsEveryMatch() {
        val hosts = filterByType("host").filter(CommonField.DOMAIN_ID to "3")

        // Domain 3 holds indexes 5 to 1204. Offset 10 therefore starts at index 15, and the page
        // holds hosts 15 to 24.
        val second = service.search(hosts.offset(10).limit(10), 1)
        assertEquals(1200, second.numFound)
        assertEquals((15..24).map { "host-%04d".format(it) }, second.items.map { it.hostName })
        // Sorted descending, offset 1195 of 1200 leaves only 5 items, the lowest names from 9 down
        // to 5, even though the limit is 10.
        val last = service.search(hosts.sortBy(HostField.HOST_DISPLAY_NAME, SortOrder.DESC).offset(1195).limit(10), 1)
        assertEquals((9 downTo 5).map { "host-%04d".format(it) }, last.items.map { it.hostName })
    }

    @Test
    fun keywordsAreWordsOfAnyFieldAndTheDomainsLimitTheResults() {
        // The keyword matches host-0003 exactly, not other names that contain its digits.
        assertEquals(listOf("host-0003"), service.search(keyword("host-0003").limit(10), 1).items.map { it.hostName })
        // All six alerts lie in domain 2 and none in domain 3. A keyword with a colon, slashes and
        // a space finds nothing rather than failing.
        assertEquals(6, service.search(keyword("EICAR-Test-File").limit(10), 2).numFound)
        assertEquals(0, service.search(keyword("EICAR-Test-File").limit(10), 3).numFound)
        assertEquals(0, service.search(keyword("http://eicar.example.test/a b").limit(10), 1).numFound)
    }

    /**
     * A child query maps the documents of its parent's results (hosts) to the documents pointing at
     * them (their alerts), each alert carrying the display name of its host.
     */
    @Test
    fun aChildQueryFindsTheAlertsOfTheHostsItsParentFinds() {
        val hosts = QueryBuilder("hosts").apply {
            filters.add(CommonField.TYPE to "host")
            filters.add(HostField.HOST_DISPLAY_NAME to "host-0000")
            children.add(QueryBuilderLink(CommonField.ID to CommonField.HOST_ID, QueryBuilder("alerts").apply {
                filters.add(CommonField.TYPE to "alert")
                documentsLimit = 10
            }))
        }

        // The first component is the hosts' results and the second the alerts'.
        val (hostResults, alertResults) = service.search(hosts, 1)

        assertEquals(1, hostResults.numFound)
        assertEquals("alert", alertResults.dataSet)
        // Host host-0000 has id 100, which every alert carries as HOST_ID, so all six alerts match
        // within the limit of 10.
        assertEquals(6, alertResults.numFound)
        assertEquals(setOf("host-0000"), alertResults.items.map { it.hostName }.toSet())
    }

    @Test
    fun exportWritesTheItemsPageByPageWithinOffsetAndLimit() {
        val hosts = QueryBuilder("hosts").apply {
            filters.add(CommonField.TYPE to "host")
            returnFields.add(HostField.HOST_DISPLAY_NAME)
            sortBy(HostField.HOST_DISPLAY_NAME, SortOrder.ASC)
        }
        fun export(offset: Int?, limit: Int?) = ByteArrayOutputStream().also {
            service.exportDataSetItems(hosts, "hosts", longArrayOf(1), it, null, null, offset, limit)
        }.toString(Charsets.UTF_8).lines().filter { it.isNotEmpty() }

        val all = export(null, null)
        // One header line plus a row for each of the 1205 hosts; empty lines are dropped before
        // counting.
        assertEquals(1206, all.size)
        assertEquals("host_name", all.first())
        assertEquals((0 until 1205).map { "host-%04d".format(it) }, all.drop(1))
        // Offset 995 with limit 10 gives hosts 995 to 1004, crossing from host-0999 to host-1000.
        assertEquals((995 until 1005).map { "host-%04d".format(it) }, export(995, 10).drop(1))
    }

    @Test
    fun facetExportWritesEveryBucketWithItsCount() {
        val hosts = QueryBuilder("hosts").apply {
            filters.add(CommonField.TYPE to "host")
            facet(HostField.PRODUCT)
        }
        val out = ByteArrayOutputStream()
        service.exportFacetValues(hosts, "hosts", "product", longArrayOf(1), out, "csv", ",", null, null)

        // The counts match the product split over all 1205 hosts: 803 and 402.
        assertEquals(listOf("Value,Count", "Client Security 15,803", "Server Security 14,402"),
            out.toString(Charsets.UTF_8).lines().filter { it.isNotEmpty() })
    }

    @Test
    fun unknownFieldsDataSetsFormatsMissingDomainsAndOverflowingPagesAreRejected() {
        val hosts = QueryBuilder("hosts").apply {
            filters.add(CommonField.TYPE to "host")
            facet(HostField.PRODUCT)
        }
        val out = ByteArrayOutputStream()
        fun facets(field: String) = service.exportFacetValues(hosts, "hosts", field, longArrayOf(1), out, null, null, null, null)
        fun items(dataSet: String, format: String?, offset: Int?) =
            service.exportDataSetItems(hosts, dataSet, longArrayOf(1), out, format, null, offset, 1)

        // Unknown field names map to UnknownField instead of failing, and Solr then rejects a
        // filter on that field.
        assertEquals(UnknownField, "no_such_field".toSearchField())
        assertFailsWith<SolrException> { service.search(filter(UnknownField to "x"), 1) }
        // A search without the domain argument is rejected.
        assertFailsWith<IllegalArgumentException> { service.search(filterByType("host")) }
        assertFailsWith<NotFoundException> { facets("no_such_field") }
        // host_name is a real field, but the query facets only on product, so exporting its facet
        // fails as well.
        assertFailsWith<NotFoundException> { facets("host_name") }
        // The data set name must match the query's name, hosts.
        assertFailsWith<NotFoundException> { items("alerts", null, null) }
        assertFailsWith<IllegalArgumentException> { items("hosts", "xlsx", null) }
        // An offset of Int.MAX_VALUE plus the limit of 1 overflows Int, which surfaces as an
        // ArithmeticException.
        assertFailsWith<ArithmeticException> { items("hosts", null, Int.MAX_VALUE) }
    }
}
