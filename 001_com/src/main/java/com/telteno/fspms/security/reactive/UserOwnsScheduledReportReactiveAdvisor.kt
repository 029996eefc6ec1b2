package com.telteno.fspms.security.reactive

import com.telteno.fspms.api.reporting.SchedulerConfiguration
import com.telteno.fspms.api.security.UserOwnsScheduledReport
import com.telteno.fspms.api.users.User
import javax.inject.Provider
import org.springframework.security.core.Authentication
import org.springframework.stereotype.Component
import reactor.core.publisher.Mono

/**
 * Ensure a given method/class is only allowed to call if current user owns the
 * scheduled report. Pass scheduled report Id or [SchedulerConfiguration].
 * There can be several parameters annotated.
 * Annotation: [UserOwnsScheduledReport].
 * It relies on [ReactiveSecurityValidator.userOwnsScheduledReport].
 */
@Component
open class UserOwnsScheduledReportReactiveAdvisor(
        securityValidatorProvider: Provider<ReactiveSecurityValidator>):
        PmsParameterAnnotationReactiveAdvisor(
                UserOwnsScheduledReport::class.java, securityValidatorProvider) {

    /**
     * Unlike the domains advisor, an unsupported parameter type throws while the list is being
     * mapped, inside flatMap, rather than being returned as an error Mono.
     */
    override fun checkParameters(parameters: List<Any>, authentication: Authentication): Mono<Boolean>
            = Mono.just(authentication.principal)
                .cast(User::class.java)
                .flatMap {
                    // Folding with then() subscribes the checks one after another and keeps only
                    // the last check's value. A false from an earlier parameter does not stop the
                    // chain, and only an error does.
                    user -> parameters
                        .map { parameter ->
                            when (parameter) {
                                is Long -> securityValidator.userOwnsScheduledReport(user, parameter)
                                is SchedulerConfiguration -> securityValidator.userOwnsScheduledReport(
                                        user, parameter.id)
                                else -> throw IllegalArgumentException(
                                        "@UserOwnsScheduledReport does not support parameters of type "
                                        + parameter.javaClass)
                            }
                        }
                        .fold(Mono.empty<Boolean>(), { currentMono, parameterMono ->
                            // all parameters must be owned by the user
                            currentMono.then(parameterMono)
                        })
                }

}
