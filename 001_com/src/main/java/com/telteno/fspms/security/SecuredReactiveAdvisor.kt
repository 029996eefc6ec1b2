/*
 * Reactive form of the @Secured check: for annotated methods in the server package it emits true
 * when the principal is a User holding a listed authority, and signals AccessDeniedException
 * otherwise.
 */
package com.telteno.fspms.security

import com.telteno.commons.java.spring.security.ReactiveClassTreeSecurityInterceptor
import com.telteno.fspms.api.users.User
import java.lang.reflect.Method
import org.aopalliance.intercept.MethodInvocation
import org.springframework.security.access.AccessDeniedException
import org.springframework.security.access.annotation.Secured
import org.springframework.security.core.Authentication
import org.springframework.security.core.GrantedAuthority
import org.springframework.stereotype.Component
import reactor.core.publisher.Mono

@Component
class SecuredReactiveAdvisor : ReactiveClassTreeSecurityInterceptor(pmsPackageName, ::isSecuredMethod) {

	override fun check(invocation: MethodInvocation, authentication: Authentication): Mono<Boolean> {
		val secured = SecuredAnnotationAdvisors.annotatedMethodProvider(invocation, Secured::class.java)
			.map { (it as Secured).value.toList() }
			.flatten()
			.toSet()

		// A principal that is not a User, or one with no matching authority, empties the chain;
		// the empty result is then turned into the error, so the Mono never completes empty.
		return Mono.just(authentication.principal)
			.ofType(User::class.java)
			.map {
				it.authorities.map(GrantedAuthority::getAuthority)
			}
			.map { authorities ->
				secured.any { it in authorities }
			}
			.filter { it == true }
			.switchIfEmpty(Mono.defer { Mono.error(AccessDeniedException("Access denied")) })
	}

	companion object {
		private fun isSecuredMethod(method: Method) = method.isAnnotationPresent(Secured::class.java)
	}
}
