/*
 * Checks @UserOwnsDomains parameters through the security validator, accepting a single id, an id
 * array, a domain reference's ids or a set of ids.
 */
package com.telteno.fspms.security

import com.telteno.fspms.api.domain.operation.DomainReference
import com.telteno.fspms.api.security.UserOwnsDomains
import javax.inject.Provider
import org.springframework.stereotype.Component

@Component
@Suppress("UNCHECKED_CAST")
class UserOwnsDomainsAdvisor(securityValidatorProvider: Provider<SecurityValidator>) : PmsParameterAnnotationAdvisor(securityValidatorProvider, UserOwnsDomains::class.java) {

	override fun checkParameter(parameter: Any) {
		when (parameter) {
			is Long -> securityValidator.userOwnsDomains(parameter)
			is LongArray -> securityValidator.userOwnsDomains(*parameter)
			is DomainReference -> securityValidator.userOwnsDomains(parameter.getDomainIds())
			is Set<*> -> securityValidator.userOwnsDomains(parameter as Set<Long>)
			else -> throw IllegalArgumentException("@UserOwnsDomains does not support parameters of type ${parameter.javaClass}")
		}
	}
}
