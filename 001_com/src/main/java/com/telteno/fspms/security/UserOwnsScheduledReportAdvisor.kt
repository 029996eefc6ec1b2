/*
 * Spring component that enforces @UserOwnsScheduledReport by resolving the annotated parameter to
 * a scheduled report id and passing it to the security validator.
 */
package com.telteno.fspms.security

import com.telteno.fspms.api.reporting.SchedulerConfiguration
import com.telteno.fspms.api.security.UserOwnsScheduledReport

import javax.inject.Provider

import org.springframework.stereotype.Component

@Component
class UserOwnsScheduledReportAdvisor(
        securityValidatorProvider: Provider<SecurityValidator>
) : PmsParameterAnnotationAdvisor(securityValidatorProvider, UserOwnsScheduledReport::class.java) {

    override fun checkParameter(parameter: Any) {
        // Either a raw Long id or a SchedulerConfiguration is accepted, and the configuration is
        // reduced to its id, so both forms go through the same check; any other type throws
        // IllegalArgumentException.
        when (parameter) {
            is Long -> securityValidator.userOwnsScheduledReport(*longArrayOf(parameter))
            is SchedulerConfiguration -> securityValidator.userOwnsScheduledReport(*longArrayOf(parameter.id))
            else -> throw IllegalArgumentException("@UserOwnsScheduledReport does not support parameters of type ${parameter.javaClass}")
        }
    }
}
