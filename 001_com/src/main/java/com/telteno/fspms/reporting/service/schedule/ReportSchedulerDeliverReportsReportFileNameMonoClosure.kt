/*
 * Used as a no-argument function, it never emits a list: the returned Mono always errors with the
 * localized invalidReportIds message, filled in with the configuration id.
 */
package com.telteno.fspms.reporting.service.schedule

import com.telteno.common.util.ResourceUtils
import com.telteno.fspms.api.reporting.SchedulerConfiguration
import reactor.core.publisher.Mono

/**
 * Fails with an invalid report ids error for the given configuration.
 */
internal class ReportSchedulerDeliverReportsReportFileNameMonoClosure(private val configuration: SchedulerConfiguration) : () -> Mono<List<String>> {
    override fun invoke(): Mono<List<String>> {
        return Mono.error(
                ScheduledReportingException(
                        ResourceUtils.getResourceString("invalidReportIds", arrayOf(configuration.id))))
    }
}
