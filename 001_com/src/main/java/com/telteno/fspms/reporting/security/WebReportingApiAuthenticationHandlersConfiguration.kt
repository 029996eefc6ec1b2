/*
 * Imports the API authentication success and failure handler classes into the Spring context only
 * when WebReportingCondition matches; the class itself declares no members.
 */
package com.telteno.fspms.reporting.security

import com.telteno.fspms.reporting.WebReportingCondition
import org.springframework.context.annotation.Conditional
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Import

@Configuration
@Conditional(WebReportingCondition::class)
@Import(ApiAuthenticationSuccessHandler::class, ApiAuthenticationFailureHandler::class)
class WebReportingApiAuthenticationHandlersConfiguration
