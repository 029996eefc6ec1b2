/*
 * Gathers a method's annotations from its declaring class, each superclass and each implemented
 * interface, so annotations on overridden or interface declarations still count.
 */
package com.telteno.fspms.security

import java.lang.reflect.Method
import org.aopalliance.intercept.MethodInvocation
import org.springframework.aop.support.AopUtils

object SecuredAnnotationAdvisors {

	/**
	 * Begins at the declaring class and keeps only annotations of the requested type.
	 */
	internal val annotatedMethodProvider: (MethodInvocation, Class<out Annotation>) -> List<Annotation> = { invocation, annotationType ->
		val method = invocation.method
		val declaringClass = invocation.method.declaringClass

		getMethodAnnotations(method, declaringClass).filter(annotationType::isInstance)
	}

	/**
	 * Recursion walks the whole type tree; where a type doesn't declare the method the same
	 * annotations come back again, so distinct drops those repeats.
	 */
	internal fun getMethodAnnotations(method: Method, currentClass: Class<*>): List<Annotation> {
		val specificMethod = AopUtils.getMostSpecificMethod(method, currentClass)
		val annotations = specificMethod.annotations.toMutableList()

		val superclass = currentClass.superclass

		if (superclass != null) {
			annotations.addAll(getMethodAnnotations(method, superclass))
		}

		currentClass.interfaces.forEach {
			annotations.addAll(getMethodAnnotations(method, it))
		}

		return annotations.distinct()
	}
}
