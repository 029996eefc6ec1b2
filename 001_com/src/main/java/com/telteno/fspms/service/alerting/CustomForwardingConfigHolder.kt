/*
 * Keeps an in-memory cache of each domain's custom forwarding configuration, keyed by domain id.
 * The cache is filled once at construction from the repository inside a transaction. Spring event
 * listeners then keep it current by replacing or clearing the email or syslog part of a domain's
 * entry. Admin-only getters turn entries into per-domain outlet configs, and reverse lookups find
 * which domain owns a given config object.
 */
package com.telteno.fspms.service.alerting

import com.telteno.common.monitoring.Monitored
import com.telteno.fspms.api.alerts.CustomForwardingConfiguration
import com.telteno.fspms.api.alerts.EmailForwardingConfig
import com.telteno.fspms.api.alerts.SyslogForwardingConfig
import com.telteno.fspms.auth.AuthUtils
import org.springframework.context.event.EventListener
import org.springframework.security.access.annotation.Secured
import org.springframework.stereotype.Service
import org.springframework.transaction.support.TransactionOperations
import java.util.concurrent.ConcurrentHashMap

@Monitored
@Service
class CustomForwardingConfigHolder(forwardingRepository: CustomForwardingRepository,
                                   txOperations: TransactionOperations) {
    /**
     * Listeners replace entries through copy instead of mutating them, so readers iterating values
     * never see a half-updated configuration.
     */
    private val configurationsPerDomain = ConcurrentHashMap<Long, CustomForwardingConfiguration>()

    init {
        // configs are loaded as the system user so that all domains are visible
        txOperations.execute {
            // If several configurations share a domain id, putAll keeps the last one in the list.
            configurationsPerDomain.putAll(AuthUtils.getAsSystemUser<List<Pair<Long, CustomForwardingConfiguration>>, Throwable> {
                forwardingRepository.getConfigurations()
                        .map { it.domainId to it }
            })
        }
    }

    @Secured("ROLE_ADMIN")
    fun getEmailConfigs(): List<EmailOutletConfig> = configurationsPerDomain.values
                .filter { it.emailConfig != null }
                .map { EmailOutletConfig(it.domainId, it.emailConfig!!) }

    @Secured("ROLE_ADMIN")
    fun getSyslogConfigs(): List<SyslogOutletConfig> = configurationsPerDomain.values
                .filter { it.syslogConfig != null }
                .map { SyslogOutletConfig(it.domainId, it.syslogConfig!!) }

    @EventListener
    fun onSyslogForwardingConfigUpdate(event: SyslogConfigChangedEvent) {
        // compute makes the read-modify-write atomic per domain. The first config for an unseen
        // domain creates an entry whose other channel is null.
        configurationsPerDomain.compute(event.domainId) { domainId, forwardingConfiguration ->
            if (forwardingConfiguration != null)
                forwardingConfiguration.copy(syslogConfig = event.config)
            else
                CustomForwardingConfiguration(domainId = domainId, emailConfig = null, syslogConfig = event.config)
        }
    }

    @EventListener
    fun onEmailForwardingConfigUpdate(event: EmailConfigChangedEvent) {
        configurationsPerDomain.compute(event.domainId) { domainId, forwardingConfiguration ->
            if (forwardingConfiguration != null)
                forwardingConfiguration.copy(emailConfig = event.config)
            else
                CustomForwardingConfiguration(domainId = domainId, emailConfig = event.config, syslogConfig = null)
        }
    }

    /**
     * A removed or disabled configuration stops forwarding at once.
     */
    @EventListener
    fun onSyslogForwardingConfigDisabled(event: SyslogConfigDisabledEvent) {
        // computeIfPresent ignores domains without an entry. The entry stays in the map even when
        // both channels end up null.
        configurationsPerDomain.computeIfPresent(event.domainId) { _, config -> config.copy(syslogConfig = null) }
    }

    @EventListener
    fun onEmailForwardingConfigDisabled(event: EmailConfigDisabledEvent) {
        configurationsPerDomain.computeIfPresent(event.domainId) { _, config -> config.copy(emailConfig = null) }
    }

    /**
     * Linear search by equals. If two domains hold equal configs, the first one met in map
     * iteration wins. A config not in the cache throws IllegalArgumentException.
     */
    fun getDomainId(customConfig: EmailForwardingConfig): Long {
        return configurationsPerDomain.values
                .firstOrNull { it.emailConfig == customConfig }
                ?.domainId ?: throw IllegalArgumentException("Config is not present in cache")
    }

    fun getDomainId(customConfig: SyslogForwardingConfig): Long {
        return configurationsPerDomain.values
                .firstOrNull { it.syslogConfig == customConfig }
                ?.domainId ?: throw IllegalArgumentException("Config is not present in cache")
    }
}
