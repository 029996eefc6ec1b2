package com.telteno.commons.java.spring.security

import java.lang.reflect.Method
import org.aopalliance.intercept.MethodInterceptor
import org.aopalliance.intercept.MethodInvocation
import org.springframework.aop.support.StaticMethodMatcherPointcutAdvisor

/**
 * Advisor that calls [check] before every non-reactive method of classes in [packageName] for
 * which [methodFilter] accepts the method or the same method anywhere in the class tree
 * (superclasses, interfaces). [check] denies access by throwing.
 */
abstract class ClassTreeSecurityInterceptor(
    packageName: String,
    private val methodFilter: (Method) -> Boolean
) : StaticMethodMatcherPointcutAdvisor(), MethodInterceptor {

    /**
     * Installing the class filter and this object as advice here means a subclass only has to
     * supply check.
     */
    init {
        classFilter = packageClassFilter(packageName)
        advice = this
    }

    abstract fun check(invocation: MethodInvocation)

    /**
     * Publisher-returning methods are left to the reactive interceptor, so no method is checked by
     * both.
     */
    override fun matches(method: Method, targetClass: Class<*>): Boolean =
        !method.returnsPublisher() && classTreeMethods(method, targetClass).any(methodFilter)

    override fun invoke(invocation: MethodInvocation): Any? {
        // check runs before proceed, so a throwing check keeps the method from running at all.
        check(invocation)
        return invocation.proceed()
    }
}
