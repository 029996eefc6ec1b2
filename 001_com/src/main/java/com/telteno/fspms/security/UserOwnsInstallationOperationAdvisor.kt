/*
 * Spring component that enforces @UserOwnsInstallationOperation by handing each annotated
 * parameter's ids to the security validator.
 */
package com.telteno.fspms.security

import com.telteno.fspms.api.security.UserOwnsInstallationOperation

import javax.inject.Provider

import org.springframework.stereotype.Component

@Component
class UserOwnsInstallationOperationAdvisor(
        securityValidatorProvider: Provider<SecurityValidator>
) : PmsParameterAnnotationAdvisor(securityValidatorProvider, UserOwnsInstallationOperation::class.java) {

    override fun checkParameter(parameter: Any) {
        // A single Long becomes a one-element array, and a LongArray is spread from a copy; any
        // other type throws IllegalArgumentException.
        when (parameter) {
            is Long -> securityValidator.userOwnsInstallationOperation(*longArrayOf(parameter))
            is LongArray -> securityValidator.userOwnsInstallationOperation(*parameter.copyOf())
            else -> throw IllegalArgumentException("@UserOwnsInstallationOperation does not support parameters of type ${parameter.javaClass}")
        }
    }
}
