/*
 * Registers Spring Security's filter chain, resolving its beans from the web context of the
 * dispatcher servlet named fspms.
 */
package com.telteno.fspms.webjetty

import org.springframework.security.web.context.AbstractSecurityWebApplicationInitializer
import org.springframework.stereotype.Component

@Component
open class SpringSecurityInitializer : AbstractSecurityWebApplicationInitializer() {
    override fun getDispatcherWebApplicationContextSuffix(): String = "fspms"
}
