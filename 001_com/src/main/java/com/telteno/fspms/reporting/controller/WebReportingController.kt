/*
 * Serves the reactive reporting API: the domain scope tree, the report list for a domain, and the
 * data of one report. A report request first looks for a custom query with that id in the domain
 * and otherwise resolves the id as a predefined report type. Predefined types go to the chart,
 * table or compound services, with the period and row count checked by helpers in the same
 * package. Results are published on the current event loop's scheduler. Report list and report
 * data failures are logged under a random id and returned as a 500.
 */
package com.telteno.fspms.reporting.controller

import com.telteno.common.lang.resolveEnum
import com.telteno.fspms.auth.ReactiveAuthUtils
import com.telteno.fspms.reporting.WebReportingCondition
import com.telteno.fspms.reporting.api.PredefinedReportType
import com.telteno.fspms.reporting.dto.PREDEFINED_REPORTS
import com.telteno.fspms.reporting.dto.ReportData
import com.telteno.fspms.reporting.dto.ReportDescription
import com.telteno.fspms.reporting.dto.ScopeItem
import com.telteno.fspms.reporting.service.CompoundReportService
import com.telteno.fspms.reporting.service.CustomReportService
import com.telteno.fspms.reporting.service.ReportScopeService
import com.telteno.fspms.reporting.service.ReportTableService
import com.telteno.fspms.reporting.service.shared.ReportChartService
import com.telteno.fspms.utils.reactive.CurrentEventLoop
import org.slf4j.LoggerFactory
import org.springframework.context.annotation.Conditional
import org.springframework.http.HttpStatus
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController
import org.springframework.web.server.ResponseStatusException
import reactor.core.publisher.Mono
import reactor.core.scheduler.Schedulers
import reactor.kotlin.core.publisher.switchIfEmpty
import java.util.UUID

/**
 * The controller bean is only created when WebReportingCondition matches.
 */
@RestController
@RequestMapping("/api/v1")
@Conditional(WebReportingCondition::class)
class WebReportingController(
        private val currentEventLoop: CurrentEventLoop,
        private val scopeService: ReportScopeService,
        private val chartService: ReportChartService,
        private val tableService: ReportTableService,
        private val compoundReportService: CompoundReportService,
        private val customReportService: CustomReportService
) {
    private val logger = LoggerFactory.getLogger(WebReportingController::class.java)

    @GetMapping("/domains")
    fun scopeSelectorTree(): Mono<ScopeItem> {
        // Errors are not mapped here, so they reach the exception handler advice unchanged.
        return scopeService.getScopeTree().publishOn(currentEventLoop.scheduler)
    }

    @GetMapping("/reports")
    fun reportDescriptions(@RequestParam(value = "domainId", required = false) domainId: Long?): Mono<List<ReportDescription>> {
        // Without an explicit domain, the authenticated user's domain is used
        val descriptionMono = Mono.justOrEmpty<Long>(domainId)
                .switchIfEmpty { ReactiveAuthUtils.getAuthenticatedUser().map { it.domainId } }
                .flatMap { customReportService.getQueryNameList(it) }
                .map { listOf(PREDEFINED_REPORTS, it).flatten() }

        return descriptionMono.publishOn(currentEventLoop.scheduler)
                .handleErrors("Failed to get report descriptions")
    }

    /**
     * domainId is mandatory; period and rowCount are checked later, only by the report types that
     * use them.
     */
    @GetMapping("/reports/{reportId}")
    fun reportData(
            @PathVariable reportId: String,
            @RequestParam("domainId", required = true) domainId: Long,
            @RequestParam("period", required = false) period: String?,
            @RequestParam("rowCount", required = false) rowCount: Int?,
            @RequestParam("locale", required = false) locale: String?
    ): Mono<ReportData> {
        // A custom report with this id takes precedence; otherwise the id names a predefined report type
        val reportMono = customReportService.getQueryNameList(domainId)
                .filter { list -> list.any { it.id == reportId } }
                .flatMap { customReportService.getCustomReport(reportId, domainId, locale) }
                .switchIfEmpty { predefinedReportSelector(reportId, domainId, period, rowCount) }

        // subscribeOn moves the subscription and the blocking service calls onto the elastic pool,
        // and publishOn hands results back to the event loop. handleErrors then replaces every
        // error, including bad-request errors from getTimeRange and required, with a 500.
        return reportMono
                .subscribeOn(Schedulers.elastic())
                .publishOn(currentEventLoop.scheduler)
                .handleErrors("Failed to get report $reportId")
    }

    private fun predefinedReportSelector(reportId: String, domainId: Long, period: String?, rowCount: Int?): Mono<ReportData> {
        // resolveEnum runs when the selector is built, not on subscription; the service call
        // inside map runs on the elastic scheduler.
        return Mono.just(resolveEnum(reportId, PredefinedReportType::class.java))
                .map { predefinedReportData(it, reportId, domainId, period, rowCount) }
                .subscribeOn(Schedulers.elastic())
    }

    /**
     * The when has no else branch, so a new PredefinedReportType constant will not compile until a
     * branch is added here. For example, HOST_PROPERTIES without rowCount throws
     * BadRequestException from required().
     */
    private fun predefinedReportData(type: PredefinedReportType, reportId: String, domainId: Long, period: String?, rowCount: Int?): ReportData {
        return when (type) {
            PredefinedReportType.TOP_INFECTIONS -> ReportData(reportId, chartService.getTopInfections(getTimeRange(period), domainId))
            PredefinedReportType.TOP_INFECTED_HOSTS -> ReportData(reportId, chartService.getTopInfectedHosts(getTimeRange(period), domainId))
            PredefinedReportType.ALERTS_SUMMARY -> ReportData(reportId, chartService.getAlertsSummary(getTimeRange(period), domainId))
            // Weekly digest, host details, installed products and both missing-update reports
            // ignore period and rowCount.
            PredefinedReportType.WEEKLY_DIGEST -> ReportData(reportId, compoundReportService.getWeeklyDigest(domainId))
            PredefinedReportType.TOP_MISSING_SECURITY_UPDATES -> ReportData(reportId, chartService.getTopMissingSecurityUpdates(domainId))
            PredefinedReportType.ALL_MISSING_UPDATES -> ReportData(reportId, tableService.getAllMissingSoftwareUpdates(domainId))
            PredefinedReportType.HOST_PROPERTIES -> ReportData(reportId, tableService.getHostProperties(rowCount.required(), domainId))
            PredefinedReportType.DISCOVERED_SOFTWARE_UPDATES -> ReportData(reportId, tableService.getDiscoveredSoftwareUpdates(rowCount.required(), getTimeRange(period), domainId))
            PredefinedReportType.INSTALLED_SOFTWARE_UPDATES -> ReportData(reportId, tableService.getInstalledSoftwareUpdates(rowCount.required(), getTimeRange(period), domainId))
            PredefinedReportType.REGISTERED_HOSTS -> ReportData(reportId, tableService.getRegisteredHosts(rowCount.required(), getTimeRange(period), domainId))
            PredefinedReportType.DELETED_HOSTS -> ReportData(reportId, tableService.getDeletedHosts(rowCount.required(), getTimeRange(period), domainId))
            PredefinedReportType.HOST_DETAILS -> ReportData(reportId, compoundReportService.getHostDetails(domainId))
            PredefinedReportType.INSTALLED_PRODUCTS -> ReportData(reportId, chartService.getInstalledProducts(domainId))
        }
    }

    // Logs the failure under a random error id and hides details from the client
    private fun <T> Mono<T>.handleErrors(message: String): Mono<T> {
        // onErrorMap maps every error type. The same id goes into the log and into the client
        // message, so a reported code can be matched to its stack trace.
        return this.onErrorMap {
            val errorId = UUID.randomUUID().toString()
            logger.error("$message, $errorId)", it)
            // The original exception message is never sent to the client; only the generated id
            // is.
            ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "Internal error, error code $errorId")
        }
    }
}
