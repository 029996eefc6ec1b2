package com.telteno.commons.java.spring.security

import java.lang.reflect.Method
import org.aopalliance.intercept.MethodInterceptor
import org.aopalliance.intercept.MethodInvocation
import org.springframework.aop.support.StaticMethodMatcherPointcutAdvisor

/**
 * Calls [checkParameter] with the value of every parameter annotated with [annotationType] (on the
 * method or the same method anywhere in the class tree) before non-reactive methods of classes in
 * [packageName] run. Null values are not checked.
 */
abstract class ParameterAnnotationAdvisor(
    packageName: String,
    annotationType: Class<out Annotation>
) : StaticMethodMatcherPointcutAdvisor(), MethodInterceptor {

    /**
     * Holds the annotated indices per method and target class, so the class tree is walked once
     * per pair.
     */
    private val annotatedParameters = AnnotatedParameters(annotationType)

    init {
        classFilter = packageClassFilter(packageName)
        advice = this
    }

    /**
     * Denies access by throwing.
     */
    abstract fun checkParameter(parameter: Any)

    /**
     * Methods with no annotated parameter anywhere in the tree are not advised at all.
     */
    override fun matches(method: Method, targetClass: Class<*>): Boolean =
        !method.returnsPublisher() && annotatedParameters.indices(method, targetClass).isNotEmpty()

    override fun invoke(invocation: MethodInvocation): Any? {
        // Each non-null value is checked in parameter order; the first check that throws stops the
        // call.
        annotatedParameters.values(invocation).forEach { checkParameter(it) }
        return invocation.proceed()
    }
}
