/*
 * Matches only methods returning a Publisher that carry AdminIsRoot somewhere in the class tree.
 * The advisor is its own advice, so each matched call returns a publisher that first runs the root
 * check with the subscriber's authentication and subscribes to the real result only after it
 * passes.
 */
package com.telteno.commons.java.spring.security

import java.lang.reflect.Method
import org.aopalliance.intercept.MethodInterceptor
import org.aopalliance.intercept.MethodInvocation
import org.springframework.aop.support.StaticMethodMatcherPointcutAdvisor
import org.springframework.security.core.Authentication
import reactor.core.publisher.Mono

/**
 * Reactive counterpart of [AdminIsRootAnnotationAdvisor] for methods returning a Mono or Flux (see
 * [proceedAfterCheck]).
 */
abstract class AdminIsRootAnnotationReactiveAdvisor(packageName: String) : StaticMethodMatcherPointcutAdvisor(), MethodInterceptor {

    init {
        classFilter = packageClassFilter(packageName)
        advice = this
    }

    /**
     * Emitting false or an error denies the call; an empty Mono lets it proceed.
     */
    abstract fun checkUserIsRoot(authentication: Authentication): Mono<Boolean>

    override fun matches(method: Method, targetClass: Class<*>): Boolean =
        method.returnsPublisher() &&
            classTreeMethods(method, targetClass).any { it.isAnnotationPresent(AdminIsRoot::class.java) }

    override fun invoke(invocation: MethodInvocation): Any =
        proceedAfterCheck(invocation) { checkUserIsRoot(it) }
}
