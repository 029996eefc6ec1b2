package com.telteno.fspms.webreporting.reports

import com.telteno.common.util.time.TimeSource
import com.telteno.fspms.api.domain.CompositeDomain
import com.telteno.fspms.api.domain.operation.AddDomains
import com.telteno.fspms.api.hostmessage.Severity
import com.telteno.fspms.db.DbOperations
import com.telteno.fspms.domain.DomainTreeRepository
import com.telteno.fspms.oid.OidRepository
import com.telteno.fspms.service.search.SearchContext
import com.telteno.fspms.service.search.SearchContext.Companion.ROOT_ID
import com.telteno.fspms.webreporting.WebReportingAccessor
import com.telteno.fspms.webreporting.reports.alerts.AlertTablePlugin
import com.telteno.fspms.webreporting.reports.alerts.AlertTrendPlugin
import com.telteno.fspms.webreporting.reports.alerts.CalendarTimePeriod
import com.telteno.fspms.webreporting.reports.property.PropertyPlugin
import java.nio.file.Path
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import kotlin.test.assertEquals
import org.apache.avalon.framework.parameters.Parameters
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir

/**
 * The alert reports of the legacy web reporting, which read the alerts of a domain's subtree from
 * the database through the services WebReportingAccessor hands them.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AlertReportPluginsTest {

    private lateinit var search: SearchContext
    private var branch = 0L
    private val now = System.currentTimeMillis()

    @BeforeAll
    fun storeAlerts() {
        search = SearchContext(dataPath)
        WebReportingAccessor.setDomainTree(search.tree)
        WebReportingAccessor.setDbOperations(search.bean<DbOperations>())
        WebReportingAccessor.setOidRepository(search.bean<OidRepository>())
        WebReportingAccessor.setTreeRepository(search.bean<DomainTreeRepository>())
        branch = search.tree.add(AddDomains.Builder.newDomains()
            .domain(CompositeDomain.compositeDomain().name("Branch").build()).childOf(ROOT_ID).build()).getValue(ROOT_ID)[0]
        val alpha = search.addHost("alpha-ws")
        val beta = search.addHost("beta-ws", parentId = branch)
        search.addInfectionAlert(alpha, "EICAR-Test-File", now - 60_000)
        search.addInfectionAlert(alpha, "Acknowledged.Infection", now - 90_000, ack = true)
        search.addInfectionAlert(beta, "Trojan.Generic.1", now - 120_000)
        search.addInfectionAlert(beta, "Old.Infection", now - 3 * 86_400_000L)
    }

    @AfterAll
    fun close() = search.close()

    private fun params(vararg values: Pair<String, String>) = Parameters().apply { values.forEach { (k, v) -> setParameter(k, v) } }

    private fun TableData.column(col: Int) = (0 until rowCount).map { getValue(it, col) }

    @Test
    fun theAlertTableListsTheUnacknowledgedAlertsOfOneSeverityUnderTheDomain() {
        val plugin = AlertTablePlugin()
        val newestFirst = params("info" to "${Severity.SECURITY_ALERT.level}", "sort" to "-1")

        val all = plugin.getTableColumnValues(ROOT_ID, newestFirst)
        assertEquals(listOf("alpha-ws", "beta-ws", "beta-ws"), all.column(1))
        assertEquals("On-access scanning found EICAR-Test-File in the file C:\\Users\\bob\\a.exe and blocked access to it.", all.getValue(0, 2))
        assertEquals(listOf("beta-ws", "beta-ws"), plugin.getTableColumnValues(branch, newestFirst).column(1))
        assertEquals(0, plugin.getTableColumnValues(ROOT_ID, params("info" to "${Severity.WARNING.level}")).rowCount)
    }

    /**
     * The day trend covers twelve two-hour periods back from the last full hour and the hour so
     * far, the week trend seven days back from midnight; acknowledged alerts count too.
     */
    @Test
    fun theAlertTrendCountsTheAlertsOfEachSeverityPerPeriodOfTheTrend() {
        val plugin = AlertTrendPlugin()

        // Rows after the labels are the severity layers, the highest severity first.
        fun countsPerSeverity(trend: String) =
            plugin.getChartLabelsAndValues(ROOT_ID, params("trend" to trend)).drop(1).map { layer -> layer.sumOf { it.toInt() } }

        assertEquals(listOf(3, 0, 0, 0, 0), countsPerSeverity("day"))
        assertEquals(listOf(4, 0, 0, 0, 0), countsPerSeverity("week"))
    }

    /** An alert at the very start of the trend counts in its first period. */
    @Test
    fun theAlertTrendCountsAnAlertAtItsStartInTheFirstPeriod() {
        val plugin = AlertTrendPlugin()
        GeneratorPluginData::class.java.getDeclaredField("timeSource").apply { isAccessible = true }.set(plugin, TimeSource { now })
        search.addInfectionAlert(search.addHost("gamma-ws"), "First.Infection", CalendarTimePeriod.MONTH.getTimePoints(now)[0], ack = true)

        assertEquals("1", plugin.getChartLabelsAndValues(ROOT_ID, params("trend" to "month"))[1][0])
    }

    /** A day trend that ends on a whole hour has its twelve periods and no empty one after them. */
    @Test
    fun theDayTrendEndingOnAWholeHourHasTwelvePeriods() {
        val wholeHour = ZonedDateTime.now().truncatedTo(ChronoUnit.HOURS).toInstant().toEpochMilli()
        assertEquals(13, CalendarTimePeriod.DAY.getTimePoints(wholeHour).size)
    }

    /** The last scan result comes from the host's latest scanning report also when the last scan time column is not asked for. */
    @Test
    fun theHostTableShowsTheLastScanResultWithoutTheLastScanTime() {
        val host = search.addHost("delta-ws")
        val db = search.bean<DbOperations>()
        val realTimeScanning = search.bean<OidRepository>().oidDictionary.getKey("1.3.6.1.4.1.2213.12.2.111.10")
        db.update("INSERT INTO host_properties (domain_id, display_name) VALUES (?, ?)", host, "delta-ws")
        db.update("INSERT INTO status (domain_id, oid_id, value) VALUES (?, ?, ?)", host, realTimeScanning, "1")
        db.update("INSERT INTO reports (domain_id, severity, time, description) VALUES (?, ?, ?, ?)",
            host, Severity.INFO.level, now, """{"total_scanned":120,"total_infected":0,"not_handled":0}""")

        val table = PropertyPlugin().getTableColumnValues(host, params("columns" to "HostName,RealTimeScanning,LastScanDescription"))
        assertEquals(listOf("120 objects scanned, no infections found"), table.column(2))
    }

    companion object {
        @TempDir
        lateinit var dataPath: Path
    }
}
