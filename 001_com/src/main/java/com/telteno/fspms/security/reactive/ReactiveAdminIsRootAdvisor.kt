/*
 * Spring component that answers the root-admin check for the reactive base advisor by asking the
 * reactive validator whether the authenticated principal has root domain access.
 */
package com.telteno.fspms.security.reactive

import com.telteno.commons.java.spring.security.AdminIsRootAnnotationReactiveAdvisor
import com.telteno.fspms.api.users.User
import com.telteno.fspms.security.pmsPackageName

import javax.inject.Provider

import org.springframework.security.core.Authentication
import org.springframework.stereotype.Component

import reactor.core.publisher.Mono

@Component
class ReactiveAdminIsRootAdvisor(securityValidatorProvider: Provider<ReactiveSecurityValidator>) : AdminIsRootAnnotationReactiveAdvisor(pmsPackageName) {

    private val securityValidator: ReactiveSecurityValidator by lazy { securityValidatorProvider.get() }

    /**
     * The principal must be a User, otherwise the cast puts an error into the Mono. A non-root
     * user yields an AccessDeniedException error rather than false, so this Mono only ever emits
     * true.
     */
    override fun checkUserIsRoot(authentication: Authentication): Mono<Boolean> = Mono.just(authentication.principal)
            .cast(User::class.java)
            .flatMap { securityValidator.userOwnsRootDomain(it) }
}
