/*
 * Matches Publisher-returning methods with at least one parameter carrying annotationType anywhere
 * in the class tree. invoke gathers those argument values and returns a publisher that passes
 * them, with the subscriber's authentication, to one check before subscribing to the real result.
 */
package com.telteno.commons.java.spring.security

import java.lang.reflect.Method
import org.aopalliance.intercept.MethodInterceptor
import org.aopalliance.intercept.MethodInvocation
import org.springframework.aop.support.StaticMethodMatcherPointcutAdvisor
import org.springframework.security.core.Authentication
import reactor.core.publisher.Mono

/**
 * Reactive counterpart of [ParameterAnnotationAdvisor] for methods returning a Mono or Flux: the
 * non-null values of the annotated parameters are checked together (see [proceedAfterCheck]).
 */
abstract class ParameterAnnotationReactiveAdvisor(
    packageName: String,
    annotationType: Class<out Annotation>
) : StaticMethodMatcherPointcutAdvisor(), MethodInterceptor {

    private val annotatedParameters = AnnotatedParameters(annotationType)

    init {
        classFilter = packageClassFilter(packageName)
        advice = this
    }

    abstract fun checkParameters(parameters: List<Any>, authentication: Authentication): Mono<Boolean>

    override fun matches(method: Method, targetClass: Class<*>): Boolean =
        method.returnsPublisher() && annotatedParameters.indices(method, targetClass).isNotEmpty()

    override fun invoke(invocation: MethodInvocation): Any {
        // These values are taken at call time, sorted by parameter index, with null arguments
        // dropped, so the list can be empty.
        val parameters = annotatedParameters.values(invocation)
        return proceedAfterCheck(invocation) { checkParameters(parameters, it) }
    }
}
