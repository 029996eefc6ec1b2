/*
 * Manages per-domain alert forwarding: email and syslog settings are saved through separate
 * overloads, while reads return both together for each domain.
 */
package com.telteno.fspms.api.alerts

import com.telteno.common.monitoring.Monitored
import com.telteno.fspms.api.security.UserOwnsDomains
import org.springframework.security.access.annotation.Secured

/**
 * Exposes CRUD type of access for per domain custom forwarding configuration.
 */
@Monitored
interface CustomForwardingService {

    /**
     * The password is a separate nullable argument and is not part of the email config.
     */
    @Secured("ROLE_ADMIN")
    fun saveConfig(@UserOwnsDomains domainId: Long, config: EmailForwardingConfig, changedPassword: String?)

    @Secured("ROLE_ADMIN")
    fun saveConfig(@UserOwnsDomains domainId: Long, config: SyslogForwardingConfig)
    @Secured("ROLE_ADMIN")
    fun remove(@UserOwnsDomains domainId: Long)

    /**
     * Unlike the other methods, this one has no role or domain-ownership annotation.
     */
    fun getConfigurations(): List<CustomForwardingConfiguration>
    fun getConfigurationForDomain(@UserOwnsDomains domainId: Long): CustomForwardingConfiguration
}
