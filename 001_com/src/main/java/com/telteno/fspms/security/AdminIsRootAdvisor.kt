/*
 * Fills in the root check for the inherited admin-is-root advice, scoped to the server package, by
 * asking whether the user owns the root domain.
 */
package com.telteno.fspms.security

import com.telteno.commons.java.spring.security.AdminIsRootAnnotationAdvisor
import javax.inject.Provider
import org.springframework.stereotype.Component

@Component
class AdminIsRootAdvisor(securityValidatorProvider: Provider<SecurityValidator>)
	: AdminIsRootAnnotationAdvisor(pmsPackageName) {

	/**
	 * Fetched on first check, not at construction.
	 */
	private val securityValidator by lazy { securityValidatorProvider.get() }

	override fun checkUserIsRoot() = securityValidator.userOwnsRootDomain()
}
