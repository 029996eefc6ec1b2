/*
 * Exposes scheduled report configurations over a reactive REST API: listing a user's
 * configurations, adding, updating and deleting them, triggering immediate delivery and reporting
 * scheduler health. Configuration storage goes through ScheduledReportsConfigurationWebService,
 * while delivery and health come from ReportScheduler. Each endpoint that returns a Mono ends with
 * publishOn on the current event loop's scheduler, so results are emitted there. The add, update
 * and delete endpoints turn failures into an ordinary string reply instead of an error signal.
 */
package com.telteno.fspms.reporting.controller

import com.telteno.common.util.ResourceUtils.getResourceString
import com.telteno.fspms.api.reporting.SchedulerConfiguration
import com.telteno.fspms.api.users.User
import com.telteno.fspms.reporting.WebReportingCondition
import com.telteno.fspms.reporting.service.schedule.AuthCookieValues
import com.telteno.fspms.reporting.service.schedule.ReportScheduler
import com.telteno.fspms.service.reporting.ScheduledReportsConfigurationWebService
import com.telteno.fspms.utils.reactive.CurrentEventLoop

import org.springframework.context.annotation.Conditional
import org.springframework.http.HttpStatus
import org.springframework.http.MediaType
import org.springframework.security.core.Authentication
import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.PutMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController
import org.springframework.web.server.ResponseStatusException
import org.springframework.web.server.WebSession

import reactor.core.publisher.Mono
import reactor.core.scheduler.Schedulers
import reactor.util.function.Tuple2

@RestController
@RequestMapping("/api/v1/reports/schedule")
@Conditional(WebReportingCondition::class)
class ScheduledReportingController(
    private val currentEventLoop: CurrentEventLoop,
    private val service: ScheduledReportsConfigurationWebService,
    private val reportScheduler: ReportScheduler
) {

    /**
     * The principal must be a User, because the cast fails the Mono otherwise; an empty auth
     * yields an empty result.
     */
    @GetMapping(produces = [MediaType.APPLICATION_JSON_VALUE])
    fun getConfigurations(auth: Mono<Authentication>): Mono<List<SchedulerConfiguration>> =
        auth.map { it.principal }
            .cast(User::class.java)
            .flatMap { service.getConfigurationsForUser(it) }
            .publishOn(currentEventLoop.scheduler)

    /**
     * The config's own domainId selects the domain, and the service result is formatted into the
     * configAdded message.
     */
    @PostMapping
    fun addConfiguration(@RequestBody configMono: Mono<SchedulerConfiguration>): Mono<String> =
        configMono.flatMap { config -> service.addConfiguration(config.domainId, config) }
            .map { getResourceString("configAdded", it) }
            .onErrorResume { error -> Mono.defer { Mono.just(error.message ?: getResourceString("configUpdateFailed")) } }
            .publishOn(currentEventLoop.scheduler)

    /**
     * Follows the same flow as adding, but calls updateConfiguration and formats the configUpdated
     * message.
     */
    @PutMapping
    fun updateConfiguration(@RequestBody configMono: Mono<SchedulerConfiguration>): Mono<String> =
        configMono.flatMap { config ->
            service.updateConfiguration(
                config.domainId,
                config
            )
        }
            .map { getResourceString("configUpdated", it) }
            .onErrorResume { error -> Mono.defer { Mono.just(error.message ?: getResourceString("configUpdateFailed")) } }
            .publishOn(currentEventLoop.scheduler)

    /**
     * The deletion result is ignored, so success always yields the fixed configDeleted message;
     * failures map as in the other write endpoints.
     */
    @DeleteMapping
    fun deleteConfiguration(@RequestParam("id") id: Long): Mono<String> =
        Mono.just(id)
            .flatMap(service::deleteConfiguration)
            .map { getResourceString("configDeleted") }
            .onErrorResume { error -> Mono.defer { Mono.just(error.message ?: getResourceString("configUpdateFailed")) } }
            .publishOn(currentEventLoop.scheduler)

    @PostMapping(path = ["/deliver"])
    fun deliverReports(
        @RequestParam("configId") configId: Long,
        webSession: Mono<WebSession>,
        auth: Mono<Authentication>
    ): Mono<String> =
        webSession
            .zipWith(auth)
            .switchIfEmpty(Mono.error(ResponseStatusException(HttpStatus.UNAUTHORIZED)))
            .flatMap {
                val id = it.t1.id
                val name = it.t2.name

                // The session id and the authenticated name are packed into AuthCookieValues and
                // passed with the Authentication to deliverReportsNow.
                val values = AuthCookieValues(id, name)

                reportScheduler.deliverReportsNow(configId, values, it.t2)
            }
            .subscribeOn(Schedulers.elastic())
            .publishOn(currentEventLoop.scheduler)

    @GetMapping(path = ["/health"])
    fun getHealth(): Health =
        Health(reportScheduler.healthStatus)

    data class Health(val status: ReportScheduler.HealthStatus)
}
