/*
 * Base for parameter-annotation advisors scoped to the server package, giving subclasses a
 * security validator taken from its provider on first use.
 */
package com.telteno.fspms.security

import com.telteno.commons.java.spring.security.ParameterAnnotationAdvisor
import javax.inject.Provider

abstract class PmsParameterAnnotationAdvisor(
	securityValidatorProvider: Provider<SecurityValidator>,
	annotationType: Class<out Annotation>
) : ParameterAnnotationAdvisor(pmsPackageName, annotationType) {

	protected val securityValidator: SecurityValidator by lazy { securityValidatorProvider.get() }
}
