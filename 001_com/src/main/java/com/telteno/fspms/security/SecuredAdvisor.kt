/*
 * Guards methods in the server package that carry @Secured, letting a call proceed only when the
 * authenticated user holds at least one listed authority.
 */
package com.telteno.fspms.security

import com.telteno.commons.java.spring.security.ClassTreeSecurityInterceptor
import com.telteno.fspms.api.users.User
import com.telteno.fspms.auth.AuthUtils
import java.lang.reflect.Method
import org.aopalliance.intercept.MethodInvocation
import org.springframework.security.access.AccessDeniedException
import org.springframework.security.access.annotation.Secured
import org.springframework.security.core.GrantedAuthority
import org.springframework.stereotype.Component

@Component
class SecuredAdvisor : ClassTreeSecurityInterceptor(pmsPackageName, ::isSecuredMethod) {

	override fun check(invocation: MethodInvocation) {
		// Authorities from every @Secured found on the method across its class, superclasses and
		// interfaces, merged into one set.
		val secured = SecuredAnnotationAdvisors.annotatedMethodProvider(invocation, Secured::class.java)
			.map { (it as Secured).value.toList() }
			.flatten()
			.toSet()

		// No authenticated user, or no overlap between the user's authorities and the set, leaves
		// the Optional empty and throws AccessDeniedException; an empty @Secured value always
		// denies, since any on an empty set is false.
		AuthUtils.getAuthenticatedUser()
			.map {
				it.authorities.map(GrantedAuthority::getAuthority)
			}
			.map { authorities ->
				secured.any { it in authorities }
			}
			.filter { it == true }
			.orElseThrow { AccessDeniedException("Access denied") }
	}

	companion object {
		private fun isSecuredMethod(method: Method) = method.isAnnotationPresent(Secured::class.java)
	}
}
