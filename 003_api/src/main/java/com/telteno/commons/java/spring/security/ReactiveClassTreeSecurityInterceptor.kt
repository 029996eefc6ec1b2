package com.telteno.commons.java.spring.security

import java.lang.reflect.Method
import org.aopalliance.intercept.MethodInterceptor
import org.aopalliance.intercept.MethodInvocation
import org.springframework.aop.support.StaticMethodMatcherPointcutAdvisor
import org.springframework.security.core.Authentication
import reactor.core.publisher.Mono

/**
 * Reactive counterpart of [ClassTreeSecurityInterceptor] for methods returning a Mono or Flux: the
 * result is subscribed to only after [check], run with the subscriber's authentication, passes
 * (see [proceedAfterCheck]).
 */
abstract class ReactiveClassTreeSecurityInterceptor(
    packageName: String,
    private val methodFilter: (Method) -> Boolean
) : StaticMethodMatcherPointcutAdvisor(), MethodInterceptor {

    init {
        classFilter = packageClassFilter(packageName)
        advice = this
    }

    /**
     * Emitting false or an error denies; completing empty lets the call go on.
     */
    abstract fun check(invocation: MethodInvocation, authentication: Authentication): Mono<Boolean>

    override fun matches(method: Method, targetClass: Class<*>): Boolean =
        method.returnsPublisher() && classTreeMethods(method, targetClass).any(methodFilter)

    /**
     * The target method itself is only called inside the returned publisher after the check
     * passes, so calling the proxy alone runs nothing.
     */
    override fun invoke(invocation: MethodInvocation): Any =
        proceedAfterCheck(invocation) { check(invocation, it) }
}
