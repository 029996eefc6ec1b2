/*
 * Adds a read/write authentication property to WebSession, stored inside a Spring Security context
 * under the SPRING_SECURITY_CONTEXT attribute.
 */
package com.telteno.fspms.reporting.security

import org.springframework.security.core.Authentication
import org.springframework.security.core.context.SecurityContext
import org.springframework.security.core.context.SecurityContextImpl
import org.springframework.web.server.WebSession

var WebSession.authentication: Authentication
    get() = ((attributes["SPRING_SECURITY_CONTEXT"] as SecurityContext).authentication)
    set(authentication) {
        // Replaces any stored context with a new one that holds only this authentication.
        val securityContext = SecurityContextImpl().apply { this.authentication = authentication }
        attributes["SPRING_SECURITY_CONTEXT"] = securityContext
    }
