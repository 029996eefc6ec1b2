/*
 * Runs scheduled and on-demand delivery of PDF reports by email, and reports whether the host can
 * do it. A timer creates and saves an authenticated web session, then passes its id and user name
 * as cookie values through deliverReportsBySchedule into deliverReports, which exports the PDF
 * with that cookie. deliverReports builds a file name from resolved report names, mails the PDF,
 * and on full success advances the configuration's send times. A memoized HealthStatus combines a
 * Chromium start check, an OS release check and the mail server setting; it is computed once at
 * construction and revalidated when the mail configuration changes.
 */
package com.telteno.fspms.reporting.service.schedule

import com.fasterxml.jackson.annotation.JsonValue
import com.telteno.common.lang.StringUtils
import com.telteno.common.util.Memoizer
import com.telteno.common.util.Platform
import com.telteno.common.util.ResourceUtils
import com.telteno.common.util.time.DateUtils
import com.telteno.commons.java.exec.ExecutionUtils
import com.telteno.fspms.api.domain.DomainTree
import com.telteno.fspms.api.reporting.ScheduleType
import com.telteno.fspms.api.reporting.SchedulerConfiguration
import com.telteno.fspms.api.users.Language
import com.telteno.fspms.api.users.User
import com.telteno.fspms.auth.AuthUtils
import com.telteno.fspms.reporting.api.PredefinedReportType
import com.telteno.fspms.reporting.security.authentication
import com.telteno.fspms.service.mail.MailConfigurationException
import com.telteno.fspms.service.mail.MailServerConfigUpdatedEvent
import com.telteno.fspms.service.reporting.ScheduledReportsConfigurationWebService
import com.telteno.fspms.service.search.ReactiveSearchQueryService
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Paths
import java.time.Instant
import java.util.Locale
import java.util.stream.Collectors
import javax.inject.Provider
import org.apache.commons.exec.CommandLine
import org.slf4j.LoggerFactory
import org.springframework.context.event.EventListener
import org.springframework.mail.MailException
import org.springframework.scheduling.annotation.Scheduled
import org.springframework.security.core.Authentication
import org.springframework.security.core.context.ReactiveSecurityContextHolder
import org.springframework.stereotype.Component
import org.springframework.web.server.session.DefaultWebSessionManager
import reactor.core.publisher.Flux
import reactor.core.publisher.Mono
import reactor.core.scheduler.Schedulers
import reactor.kotlin.core.publisher.switchIfEmpty

@Component
class ReportScheduler(
    private val mailSender: ScheduledReportMailSender,
    private val scheduledReportsConfigurationService: ScheduledReportsConfigurationWebService,
    private val domainTree: DomainTree,
    private val reactiveSearchQueryService: ReactiveSearchQueryService,
    private val pdfReportExporter: ChromePdfReportExporter,
    private val webSessionManager: Provider<DefaultWebSessionManager>
) {
    private val _healthStatus: Memoizer<HealthStatus>

    val healthStatus: HealthStatus
        get() = _healthStatus.get()

    init {
        _healthStatus =
            Memoizer {
                // All three checks run before the when, so the mail server lookup happens even
                // when Chromium or the OS check fails.
                val canChromiumRun = canChromiumRun()
                val isSupportedOs = isSupportedOs()
                val mailServerConfigured = scheduledReportsConfigurationService.isMailServerConfigured()
                // Order sets precedence: UNSUPPORTED_OS only when both Chromium and the OS check
                // fail; Chromium failing on a supported OS gives MISSING_DEPENDENCIES; an OS check
                // failure alone falls through to the mail check.
                when {
                    !(canChromiumRun || isSupportedOs) -> HealthStatus.UNSUPPORTED_OS
                    !canChromiumRun -> HealthStatus.MISSING_DEPENDENCIES
                    !mailServerConfigured -> HealthStatus.MAIL_SERVER_NOT_CONFIGURED
                    else -> HealthStatus.OK
                }
            }.apply { get() }
    }

    // Checks that the configured Chromium binary starts; assumed runnable when no path is set
    private fun canChromiumRun() = when {
        // On Windows no binary is run and Chromium counts as runnable.
        Platform.currentPlatform().isWindows -> true
        else -> System.getProperty("chromiumBinaryPath")
            ?.let {
                // Runs the binary with --version from its own directory, discarding output, and
                // counts it runnable only when the exit value is 0.
                ExecutionUtils.execute(
                    CommandLine(it).addArgument("--version"),
                    File(it).parentFile,
                    10000,
                    OutputStream.nullOutputStream(),
                    ExecutionUtils.DISABLE_EXIT_CODE_CHECK
                ) == 0
            }
            ?: true
    }

    private fun isSupportedOs(): Boolean {
        if (!Platform.currentPlatform().isWindows) {
            return try {
                // A missing or unreadable file throws IOException and the host counts as
                // supported; otherwise any release text containing " 6." counts as unsupported.
                val current = Files.readString(Paths.get("/etc/redhat-release"))
                !current.contains(" 6.")
            } catch (e: IOException) {
                // if failed to read version just assume it's ok
                true
            }
        }
        return true
    }

    @EventListener(MailServerConfigUpdatedEvent::class)
    fun onMailServerConfigUpdated() {
        // The mail server setting is part of the memoized result, so the status is revalidated
        // after each MailServerConfigUpdatedEvent.
        _healthStatus.revalidate()
    }

    /**
     * Runs 300000 ms after startup, then again pdfReportPeriod ms after each run finishes, 900000
     * ms when the property is unset.
     */
    @Scheduled(fixedDelayString = "\${pdfReportPeriod:900000}", initialDelay = 300000)
    private fun deliverBySchedule() {
        val user = AuthUtils.FSPMS_USER
        // The session must be saved before delivery so its id, sent as a cookie to the exporter,
        // refers to a stored session holding the service user's authentication.
        webSessionManager.get().sessionStore.createWebSession()
            .flatMap {
                it.authentication = user
                it.save().thenReturn(it)
            }.flatMap {
                deliverReportsBySchedule(AuthCookieValues(it.id, user.name), it.authentication)
            }
            .subscribeOn(Schedulers.elastic())
            .subscriberContext(ReactiveSecurityContextHolder.withAuthentication(user))
            .subscribe()
    }

    fun deliverReportsBySchedule(
        cookie: AuthCookieValues,
        authentication: Authentication
    ): Mono<Long> {
        // Pending configurations are read once, synchronously, before the Flux is built.
        val configurations = scheduledReportsConfigurationService.getPendingConfigurations()

        logger.info("Reports delivery has been triggered, ${configurations.size} config(s) pending to be processed")

        // Configurations with no recipients or no reports are skipped silently; the resulting Long
        // counts only deliveries that emitted a success message.
        return Flux.fromIterable(configurations)
            .filter { it.recipients.isNotEmpty() }
            .filter { it.reports.isNotEmpty() }
            .flatMap {
                // deliverReports turns every error into a ScheduledReportingException, so
                // onErrorContinue drops a failed configuration and moves on to the next one.
                deliverReports(it, cookie, authentication, bySchedule = true)
            }
            .onErrorContinue({ error: Throwable -> error is ScheduledReportingException }) { _, _ -> }
            .collect(Collectors.counting())
            .onErrorResume {
                logger.warn("Failed to deliver scheduled reports", it)
                Mono.empty()
            }
    }

    fun deliverReportsNow(
        configId: Long,
        cookie: AuthCookieValues,
        authentication: Authentication
    ): Mono<String> {
        // If the principal is not a User, ofType filters it out and the result completes empty,
        // with no delivery.
        return Mono.just(authentication.principal)
            .ofType(User::class.java)
            .flatMap { user ->
                scheduledReportsConfigurationService.readConfiguration(user, configId)
            }
            .flatMap {
                deliverReports(it, cookie, authentication, bySchedule = false)
            }
    }

    @Throws(MailConfigurationException::class)
    fun deliverReports(
        configuration: SchedulerConfiguration,
        cookie: AuthCookieValues,
        authentication: Authentication,
        bySchedule: Boolean
    ): Mono<String> {
        // Domain name and locale are resolved eagerly when the Mono is built, not at subscription.
        val domainName = domainTree.getDomainName(configuration.domainId)
        val locale = Language.getLanguageByLanguageCode(configuration.language).locale
        // Entries are trimmed but empty ones are kept, so "a; b;" yields a, b and an empty string.
        val recipients = configuration.recipients
            .split(";")
            .map { it.trim() }

        val reportFileName = reportNamesFor(configuration.reports, configuration.domainId)
            .switchIfEmpty(ReportSchedulerDeliverReportsReportFileNameMonoClosure(configuration))
            .map { getReportFileName(it, domainName, configuration.schedule.type) }

        // A zero-length export becomes a ScheduledReportingException, so nothing is mailed.
        val reportContentMono: Mono<ByteArray> =
            pdfReportExporter.exportReport(
                configuration.domainId,
                configuration.reports,
                configuration.schedule.type,
                locale,
                configuration.period,
                cookie
            ).filter { it.isNotEmpty() }
                .switchIfEmpty(
                    Mono.error(
                        ScheduledReportingException(
                            "Report content is empty. Ignore sending empty report"
                        )
                    )
                )

        // Both the file name and the content must emit for a mail to be sent; if either completes
        // empty, the whole result completes empty.
        return reportFileName.zipWith(reportContentMono)
            .doOnError {
                mailSender.logMailSendingError(it)

                logger.error("Could not receive scheduled report content for delivery", it)
            }
            .flatMap {
                mailSender.send(
                    it.t1,
                    it.t2,
                    recipients,
                    domainName,
                    authentication,
                    locale,
                    bySchedule
                )
            }
            .map { invalidAddresses ->
                if (invalidAddresses.isNotEmpty()) {
                    logger.warn("Could not deliver reports for $invalidAddresses")
                }
                // Only addresses that match a configured recipient decide failure.
                invalidAddresses.filter { it in recipients }
            }
            .flatMap { invalidAddresses ->
                when {
                    // Send times advance only when no configured recipient was rejected.
                    invalidAddresses.isEmpty() -> updateNextSendTime(
                        configuration,
                        domainName
                    )
                    else -> Mono.error(
                        ScheduledReportingException(
                            ResourceUtils.getResourceString(
                                "failedRecipients",
                                invalidAddresses.joinToString(", ")
                            )
                        )
                    )
                }
            }
            .onErrorMap(MailException::class.java) {
                logger.warn(
                    "Could not deliver reports for " +
                            "'$domainName' domain (id=${configuration.domainId}) " +
                            "config (id=${configuration.id})",
                    it
                )
                // Mail errors are reported as failures for the whole recipient list, not for
                // single addresses.
                ScheduledReportingException(
                    ResourceUtils.getResourceString("failedRecipients", recipients.joinToString(", "))
                )
            }
            .onErrorMap {
                // Any error still pending here, including the recipient failure above, is replaced
                // by a ScheduledReportingException with the failedDelivery message.
                ScheduledReportingException(ResourceUtils.getResourceString("failedDelivery"))
            }
            .subscribeOn(Schedulers.elastic())
    }

    private fun updateNextSendTime(
        configuration: SchedulerConfiguration,
        domainName: String
    ): Mono<String> {
        return Mono.fromCallable {
            // The next send time comes back as epoch milliseconds and is printed in the schedule's
            // own zone offset.
            val nextSendTime = scheduledReportsConfigurationService.updateLastAndNextSendTimes(configuration)

            val nextTimeString = DateUtils.yearToMinutesFormatter
                .withZone(configuration.schedule.getOffsetTime().offset)
                .format(Instant.ofEpochMilli(nextSendTime))

            logger.info(
                "Reports were successfully sent for '$domainName', " +
                        "configuration (id=${configuration.id}). " +
                        "Next delivery scheduled after $nextTimeString"
            )

            // The success message shown to the caller is built from the domain name and that
            // formatted time.
            ResourceUtils.getResourceString("success", domainName, nextTimeString)
        }.subscribeOn(Schedulers.elastic())
    }

    private fun getReportFileName(
        reportNames: List<String>,
        domainName: String,
        scheduleType: ScheduleType
    ): String {
        // At most the first two names appear, each passed through the transform and joined with
        // "_"; with four names the rest are counted, e.g. A_B_2_more.
        val firstTwoReportNames = reportNames.take(2)
            .joinToString("_", transform = ReportSchedulerGetReportFileNameFirstTwoReportNamesClosure)

        val reportName = when {
            reportNames.size > 2 ->
                "${firstTwoReportNames}_${reportNames.size - 2}_more"
            else -> firstTwoReportNames
        }

        // Whitespace is removed from the domain name, so domain "My Domain" with names A and B
        // gives A_B_MyDomain_ followed by the schedule type id and ".pdf".
        return reportName +
                "_${StringUtils.deleteWhitespace(domainName)}" +
                "_${scheduleType.id}.pdf"
    }

    private fun reportNamesFor(reportIds: List<String>, domainId: Long): Mono<List<String>> {
        val publishedQueries = reactiveSearchQueryService.getPublishedQueries(domainId)
            .map { queries -> queries.map { it.id to it.name } }
        // Predefined reports are named from their snake_case id converted to camel humps and
        // capitalized.
        val predefinedQueries = PredefinedReportType.values().map {
            it.id to StringUtils.capitalize(StringUtils.snakeCaseToCamelHumps(it.id))
        }

        // Resolves to names only when every requested report id is known
        return publishedQueries.zipWith(Mono.just(predefinedQueries))
            .map { it.t1 + it.t2 }
            .map { list -> list.filter { idToName -> idToName.first in reportIds }.map(Pair<String, String>::second) }
            .filter { it.size == reportIds.size }
            .subscribeOn(Schedulers.elastic())
    }

    companion object {
        private val logger = LoggerFactory.getLogger(ReportScheduler::class.java)
    }

    enum class HealthStatus {
        OK, UNSUPPORTED_OS, MISSING_DEPENDENCIES, MAIL_SERVER_NOT_CONFIGURED;

        /**
         * Serializes as the lower-case constant name, e.g. mail_server_not_configured.
         */
        @get:JsonValue
        val jsonValue: String
            get() = name.toLowerCase(Locale.ROOT)
    }
}
