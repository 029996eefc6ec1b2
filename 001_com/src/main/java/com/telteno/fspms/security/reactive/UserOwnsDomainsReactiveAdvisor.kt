package com.telteno.fspms.security.reactive

import com.telteno.fspms.api.domain.operation.DomainReference
import com.telteno.fspms.api.security.UserOwnsDomains
import com.telteno.fspms.api.users.User
import javax.inject.Provider
import org.springframework.security.core.Authentication
import org.springframework.stereotype.Component
import reactor.core.publisher.Mono

/**
 * Ensure a given method/class is only allowed to call if current user owns the
 * domains, identified by Long, array or set of longs, or [DomainReference].
 * There can be several parameters annotated.
 * Annotation: [UserOwnsDomains].
 * It relies on [ReactiveSecurityValidator.userOwnsDomains].
 */
@Component
open class UserOwnsDomainsReactiveAdvisor(
        securityValidatorProvider: Provider<ReactiveSecurityValidator>):
        PmsParameterAnnotationReactiveAdvisor(UserOwnsDomains::class.java, securityValidatorProvider) {

    /**
     * The Set branch casts without checking element types, so a set holding anything other than
     * Long is passed on unchecked and only fails where an element is read as Long.
     */
    @Suppress("UNCHECKED_CAST")
    override fun checkParameters(parameters: List<Any>, authentication: Authentication): Mono<Boolean>
            = Mono.just(authentication.principal)
            .cast(User::class.java)
            .flatMap {
                // Each parameter yields its own ownership Mono. An empty parameter list folds to
                // an empty Mono, so the result then completes with no Boolean at all.
                user -> parameters
                    .map { parameter ->
                        when (parameter) {
                            is Long -> securityValidator.userOwnsDomains(user, setOf(parameter))
                            is LongArray -> securityValidator.userOwnsDomains(user, parameter.toSet())
                            is DomainReference -> securityValidator.userOwnsDomains(
                                    user, parameter.domainIds)
                            is Set<*> -> securityValidator.userOwnsDomains(
                                    user, parameter as Set<Long>)
                            else -> Mono.error(IllegalArgumentException(
                                    "@UserOwnsDomains does not support parameters of type "
                                            + parameter.javaClass))
                        }
                    }
                    .fold(Mono.empty<Boolean>(), { currentMono, parameterMono ->
                        // all parameters must be owned by the user
                        currentMono.then(parameterMono)
                    })
            }
}
