package com.telteno.fspms.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Authentication of the server: users and passwords of the user repository (built-in and AD
 * accounts), the authentication manager used by the admin web application, the host interface
 * (SCEP) and the user service, the shared session registry, and the reactive adapter and session
 * manager of the reactive interfaces. The web applications define their own filter chains.
 */
@Configuration
@Import(AdditionalSecurityConfig.class)
public class SecurityConfig {
}
