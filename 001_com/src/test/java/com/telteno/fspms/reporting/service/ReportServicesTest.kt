/*
 * Builds one search index in a temporary directory through SearchContext, then reads it with the
 * report table and chart services taken from the same context. fillTheIndex adds two hosts, five
 * infection alerts at fixed offsets from now (one of them eight days old) and missing software
 * updates published as an event, then reindexes. Every assertion is a count or ordering derived
 * from exactly those records. PER_CLASS lets BeforeAll and AfterAll share the fields, and the
 * context is closed once at the end.
 */
package com.telteno.fspms.reporting.service

import com.telteno.common.json.util.toJson
import com.telteno.fspms.api.domain.CompositeDomain
import com.telteno.fspms.api.domain.operation.AddDomains
import com.telteno.fspms.api.search.RelativeBoundary
import com.telteno.fspms.api.search.RelativeBoundaryType
import com.telteno.fspms.api.search.TimeRange
import com.telteno.fspms.api.su.SoftwareUpdateService
import com.telteno.fspms.reporting.dto.TreeMapChartItem
import com.telteno.fspms.reporting.service.shared.ReportChartService
import com.telteno.fspms.service.search.SearchContext
import com.telteno.fspms.service.search.SearchContext.Companion.ROOT_ID
import com.telteno.fspms.service.search.index.SolrIndexService
import com.telteno.psp.backend.missingupdates.MissingUpdateChangedEvent
import com.telteno.psp.service.su.Category
import com.telteno.psp.service.su.Severity
import com.telteno.psp.service.su.SoftwareUpdate
import java.nio.file.Path
import kotlin.test.assertEquals
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir

/**
 * The report tables and charts of web reporting over the search index, filled from the database and
 * the software update log by the server's own indexing (see SearchContext). The data is made once;
 * the tests only read.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ReportServicesTest {

    private lateinit var search: SearchContext
    private lateinit var tables: ReportTableService
    private lateinit var charts: ReportChartService
    /**
     * Host ids set in fillTheIndex, used both as domain ids passed to the services and as expected
     * values.
     */
    private var alpha = 0L
    private var beta = 0L
    /**
     * Taken once, so the alert timestamps and the expected values share one reference point.
     */
    private val now = System.currentTimeMillis()
    /**
     * The last week, relative to the present; the eight-day-old alert falls outside it.
     */
    private val week = TimeRange(RelativeBoundary(1, RelativeBoundaryType.WEEKS))

    @BeforeAll
    fun fillTheIndex() {
        // dataPath is the companion's TempDir, filled before BeforeAll runs.
        search = SearchContext(dataPath)
        alpha = search.addHost("alpha-ws")
        beta = search.addHost("beta-ws")
        // alpha gets two EICAR alerts and beta one EICAR and one Trojan, one to four minutes back,
        // so all four fall inside the week.
        search.addInfectionAlert(alpha, "EICAR-Test-File", now - 60_000)
        search.addInfectionAlert(alpha, "EICAR-Test-File", now - 120_000)
        search.addInfectionAlert(beta, "EICAR-Test-File", now - 180_000)
        search.addInfectionAlert(beta, "Trojan.Generic.1", now - 240_000)
        // Eight days back is outside week, but TimeRange() without bounds still counts it, which
        // gives five alerts in the summary.
        search.addInfectionAlert(alpha, "Old.Infection", now - 8 * 86_400_000L)
        val updates = search.bean<SoftwareUpdateService>().softwareUpdateDictionary
        // getKey gives each update's dictionary key; only this cumulative update is a security
        // update with a severity and CVE text.
        val cumulative = updates.getKey(SoftwareUpdate(-1, null, "MS21-001", "Windows 10", null, "kb1.msu",
            Category.SECURITY_UPDATE, Severity.CRITICAL, "Microsoft", "Cumulative Update 1", "https://updates.example.test/1",
            "CVE-2021-1 CVE-2021-2", "KB1"))
        val reader = updates.getKey(SoftwareUpdate(-1, null, "APSB21-01", "Adobe Reader", null, "reader.msp",
            Category.NON_SECURITY_UPDATE, null, "Adobe", "Reader Update 2", "https://updates.example.test/2", "", "KB2"))
        // alpha has missed both updates since one day ago, and beta has missed only the cumulative
        // one since two days ago; the second map is empty.
        search.context.publishEvent(MissingUpdateChangedEvent(mapOf(
            alpha to mapOf(cumulative to now - 86_400_000L, reader to now - 86_400_000L),
            beta to mapOf(cumulative to now - 2 * 86_400_000L)), emptyMap()))
        // Reindexes so the hosts, alerts and missing updates are in the index before the services
        // read it.
        search.bean<SolrIndexService>().reindex()
        // The type is inferred from each property, so bean() fetches the table service and then
        // the chart service.
        tables = search.bean()
        charts = search.bean()
    }

    @AfterAll
    fun close() = search.close()

    @Test
    fun reportTablesListTheHostsTheirAlertsAndTheUpdatesTheyMiss() {
        val hosts = tables.getHostProperties(10, ROOT_ID)
        assertEquals(2, hosts.totalCount)
        // displayName is a map of name and id, expected in alpha, beta order.
        assertEquals(listOf(mapOf("name" to "alpha-ws", "id" to alpha), mapOf("name" to "beta-ws", "id" to beta)),
            hosts.rows.map { it["displayName"] })
        val firstPage = tables.getHostProperties(1, ROOT_ID)
        // A row count of 1 limits the rows but not the total: totalCount stays 2 while one row
        // comes back.
        assertEquals(2 to 1, firstPage.totalCount.toInt() to firstPage.rows.size)

        val alerts = tables.getHostAlerts(alpha)
        // alpha's eight-day-old alert is not listed; the two recent ones come newest first.
        assertEquals(listOf(now - 60_000, now - 120_000), alerts.rows.map { (it["timestamp_dt"] as java.util.Date).time })

        val infections = tables.getTopInfectionsForWeeklyDigestReport(10, week, ROOT_ID)
        // hosts counts distinct hosts, so EICAR shows 2 (alpha and beta) although it has three
        // alerts.
        assertEquals(listOf("EICAR-Test-File" to 2, "Trojan.Generic.1" to 1),
            infections.rows.map { it["infectionName"] to it["hosts"] })

        val missing = tables.getAllMissingSoftwareUpdates(ROOT_ID)
        // Windows 10 is missed by alpha and beta, Adobe Reader by alpha only.
        assertEquals(listOf("Windows 10" to 2L, "Adobe Reader" to 1L), missing.rows.map { it["name"] to it["hosts"] })
        // The space-separated CVE text is split into one labelled entry per id.
        assertEquals(listOf("CVE-2021-1", "CVE-2021-2"),
            (missing.rows[0]["cveIds"] as List<*>).map { (it as Map<*, *>)["label"] })

        // The discovery time of an update is the first time any host reported it missing.
        val discovered = tables.getDiscoveredSoftwareUpdates(10, week, ROOT_ID)
        // For Cumulative Update 1, beta's time two days back is earlier than alpha's one day back,
        // so its discovery time is now minus 172 800 000 ms, returned as a string.
        assertEquals(listOf(Triple("Cumulative Update 1", "${now - 2 * 86_400_000L}", 2L),
                Triple("Reader Update 2", "${now - 86_400_000L}", 1L)),
            discovered.rows.map { Triple((it["description"] as Map<*, *>)["label"], it["discoveryTime"], it["hosts"]) })
    }

    @Test
    fun reportChartsCountWholeValues() {
        // The chart counts alerts rather than hosts: EICAR has three in the week, against 2 hosts
        // in the table.
        assertEquals(mapOf("EICAR-Test-File" to 3L, "Trojan.Generic.1" to 1L), charts.getTopInfections(week, ROOT_ID).data)
        // Keys are the JSON of each host's name and id; each host has two alerts within the week.
        assertEquals(mapOf(mapOf("name" to "alpha-ws", "id" to alpha).toJson() to 2L,
                mapOf("name" to "beta-ws", "id" to beta).toJson() to 2L),
            charts.getTopInfectedHosts(week, ROOT_ID).data)
        // TimeRange() takes all five alerts, including the eight-day-old one, grouped under one
        // scanner and one alert type.
        assertEquals(listOf(TreeMapChartItem("on_access_scanner", 5, listOf(TreeMapChartItem("file_infection", 5)))),
            charts.getAlertsSummary(TimeRange(), ROOT_ID).data)
        // Only the security update appears, keyed as product: title.
        assertEquals(mapOf("Windows 10: Cumulative Update 1" to 2L), charts.getTopMissingSecurityUpdates(ROOT_ID).data)
        // Passing beta's id as the domain limits the chart to that host's two alerts.
        assertEquals(mapOf("EICAR-Test-File" to 1L, "Trojan.Generic.1" to 1L), charts.getTopInfections(week, beta).data)
    }

    @Test
    fun reportsOfADomainWithoutDataAreEmpty() {
        // A new composite domain under root with no hosts; add returns new ids by parent, and the
        // first id under ROOT_ID is this domain's.
        val empty = search.tree.add(AddDomains.Builder.newDomains()
            .domain(CompositeDomain.compositeDomain().name("Empty").build()).childOf(ROOT_ID).build()).getValue(ROOT_ID)[0]

        assertEquals(emptyMap(), charts.getTopInfections(week, empty).data)
        assertEquals(emptyMap(), charts.getTopInfectedHosts(week, empty).data)
        assertEquals(emptyList(), charts.getAlertsSummary(week, empty).data)
        assertEquals(emptyMap(), charts.getTopMissingSecurityUpdates(empty).data)
        assertEquals(0L to 0, tables.getAllMissingSoftwareUpdates(empty).let { it.totalCount to it.rows.size })
        assertEquals(0L to 0, tables.getDiscoveredSoftwareUpdates(10, week, empty).let { it.totalCount to it.rows.size })
        assertEquals(0L to 0, tables.getTopInfectionsForWeeklyDigestReport(10, week, empty).let { it.totalCount to it.rows.size })
    }

    companion object {
        /**
         * JUnit fills this static field before BeforeAll runs, and fillTheIndex hands it to
         * SearchContext.
         */
        @TempDir
        lateinit var dataPath: Path
    }
}
