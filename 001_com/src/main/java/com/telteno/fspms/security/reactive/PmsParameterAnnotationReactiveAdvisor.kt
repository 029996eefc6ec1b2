/*
 * Reactive counterpart of the parameter annotation advisors, binding the base advisor to
 * pmsPackageName and giving subclasses a validator.
 */
package com.telteno.fspms.security.reactive

import com.telteno.commons.java.spring.security.ParameterAnnotationReactiveAdvisor
import com.telteno.fspms.security.pmsPackageName

import javax.inject.Provider

abstract class PmsParameterAnnotationReactiveAdvisor(annotationType: Class<out Annotation>, securityValidatorProvider: Provider<ReactiveSecurityValidator>
) : ParameterAnnotationReactiveAdvisor(pmsPackageName, annotationType) {

    /**
     * This is resolved from the provider only on first access, not when the advisor is built.
     */
    protected val securityValidator: ReactiveSecurityValidator by lazy { securityValidatorProvider.get() }
}
