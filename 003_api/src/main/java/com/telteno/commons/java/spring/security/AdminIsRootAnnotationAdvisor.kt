package com.telteno.commons.java.spring.security

import java.lang.reflect.Method
import org.aopalliance.intercept.MethodInterceptor
import org.aopalliance.intercept.MethodInvocation
import org.springframework.aop.support.StaticMethodMatcherPointcutAdvisor

/**
 * Calls [checkUserIsRoot] before every non-reactive method of classes in [packageName] annotated
 * with [AdminIsRoot] (on the method or the same method anywhere in the class tree).
 */
abstract class AdminIsRootAnnotationAdvisor(packageName: String) : StaticMethodMatcherPointcutAdvisor(), MethodInterceptor {

    init {
        classFilter = packageClassFilter(packageName)
        advice = this
    }

    /**
     * Denies access by throwing.
     */
    abstract fun checkUserIsRoot()

    override fun matches(method: Method, targetClass: Class<*>): Boolean =
        !method.returnsPublisher() &&
            classTreeMethods(method, targetClass).any { it.isAnnotationPresent(AdminIsRoot::class.java) }

    override fun invoke(invocation: MethodInvocation): Any? {
        checkUserIsRoot()
        return invocation.proceed()
    }
}
