/*
 * Spring component that enforces @UserOwnsReports by passing the annotated parameter's report ids
 * to the security validator's userOwnsReports.
 */
package com.telteno.fspms.security

import com.telteno.fspms.api.security.UserOwnsReports

import javax.inject.Provider

import org.springframework.stereotype.Component

@Component
class UserOwnsReportsAdvisor(
        securityValidatorProvider: Provider<SecurityValidator>
) : PmsParameterAnnotationAdvisor(securityValidatorProvider, UserOwnsReports::class.java) {

    override fun checkParameter(parameter: Any) {
        // A Long is wrapped into a one-element array and a LongArray is spread from a copy; other
        // types are rejected.
        when (parameter) {
            is Long -> securityValidator.userOwnsReports(*longArrayOf(parameter))
            is LongArray -> securityValidator.userOwnsReports(*parameter.copyOf())
            else -> throw IllegalArgumentException("@UserOwnsReports does not support parameters of type ${parameter.javaClass}")
        }
    }
}
