/*
 * Checks @UserOwnsAlerts parameters by passing a single alert id or an id array to the security
 * validator.
 */
package com.telteno.fspms.security

import com.telteno.fspms.api.security.UserOwnsAlerts
import javax.inject.Provider
import org.springframework.stereotype.Component

@Component
class UserOwnsAlertsAdvisor(securityValidatorProvider: Provider<SecurityValidator>) : PmsParameterAnnotationAdvisor(securityValidatorProvider, UserOwnsAlerts::class.java) {

	override fun checkParameter(parameter: Any) {
		// Any other type, collections included, is rejected with IllegalArgumentException rather
		// than skipped.
		when (parameter) {
			is Long -> securityValidator.userOwnsAlerts(parameter)
			is LongArray -> securityValidator.userOwnsAlerts(*parameter)
			else -> throw IllegalArgumentException("@UserOwnsAlerts does not support parameters of type ${parameter.javaClass}")
		}
	}
}
