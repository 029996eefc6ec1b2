/*
 * Stores each domain's email and syslog alert forwarding settings as JSON rows, keeps the email
 * password in secure storage, and announces changes through Spring application events. Each save
 * sets that domain's custom last-forwarded id to the repository's current last alert id, so alerts
 * already stored are not sent under the new settings. An email save runs in this order: write the
 * config row, store the credentials, move the marker, publish the changed event, then publish a
 * disabled event if the config is off. Removal drops the domain's configs and publishes both
 * disabled events.
 */
package com.telteno.fspms.service.alerting

import com.telteno.common.json.util.toJson
import com.telteno.fspms.api.alerts.CustomForwardingConfiguration
import com.telteno.fspms.api.alerts.CustomForwardingService
import com.telteno.fspms.api.alerts.EmailForwardingConfig
import com.telteno.fspms.api.alerts.SyslogForwardingConfig
import com.telteno.fspms.service.storage.CredentialParameters
import com.telteno.fspms.service.storage.SecureStorage
import org.springframework.context.ApplicationEventPublisher
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service("customForwardingService")
@Transactional
open class CustomForwardingServiceImpl(
    private val forwardingRepository: CustomForwardingRepository,
    private val secureStorage: SecureStorage,
    private val eventPublisher: ApplicationEventPublisher,
    private val unforwardedAlertsSettings: UnforwardedAlertsSettings,
    private val alertsRepository: UnforwardedAlertsRepository
) : CustomForwardingService {
    override fun saveConfig(domainId: Long, config: EmailForwardingConfig, changedPassword: String?) {
        forwardingRepository.saveConfig(DomainAlertForwarding(domainId, DomainAlertForwarding.Type.EMAIL.type, config.toJson()))
        // With no new password, the stored one is read back under credentialsId. A null
        // credentialsId throws after the config row has been written, and Spring rolls back the
        // class-level transaction on this unchecked exception by default.
        val password = changedPassword ?:
            getPreviousPassword(config.credentialsId ?: throw IllegalStateException("No credentials id found"))
        // The login falls back to an empty string when the mail server config is absent.
        secureStorage.saveOrUpdate(CredentialParameters.newCredentialsEntry(
            config.credentialsId,
            config.mailServerConfig?.login ?: "",
            password)
        )
        unforwardedAlertsSettings.setCustomLastForwardedId(UnforwardedAlertsType.EMAIL, domainId, alertsRepository.lastAlertId)
        eventPublisher.publishEvent(EmailConfigChangedEvent(this, domainId, config))
        // A disabled config gets both events: the changed event first, then the disabled one.
        if (!config.enabled) eventPublisher.publishEvent(EmailConfigDisabledEvent(domainId))
    }

    override fun saveConfig(domainId: Long, config: SyslogForwardingConfig) {
        forwardingRepository.saveConfig(DomainAlertForwarding(domainId, DomainAlertForwarding.Type.SYSLOG.type, config.toJson()))
        unforwardedAlertsSettings.setCustomLastForwardedId(UnforwardedAlertsType.SYSLOG, domainId, alertsRepository.lastAlertId)
        eventPublisher.publishEvent(SyslogConfigChangedEvent(this, domainId, config))
        if (!config.enabled) eventPublisher.publishEvent(SyslogConfigDisabledEvent(domainId))
    }

    override fun remove(domainId: Long) {
        forwardingRepository.removeConfigs(domainId)
        eventPublisher.publishEvent(EmailConfigDisabledEvent(domainId))
        eventPublisher.publishEvent(SyslogConfigDisabledEvent(domainId))
    }

    @Transactional(readOnly = true)
    override fun getConfigurations(): List<CustomForwardingConfiguration> = forwardingRepository.getConfigurations()

    @Transactional(readOnly = true)
    override fun getConfigurationForDomain(domainId: Long): CustomForwardingConfiguration {
        return forwardingRepository.getConfigurationForDomain(domainId)
    }

    /**
     * Any failure while reading or parsing the stored entry yields null instead of an exception.
     */
    private fun getPreviousPassword(credentialsId: String): String? {
        return runCatching {
            CredentialParameters.getParameter(CredentialParameters.PASSWORD, secureStorage.getEntry(credentialsId))
        }.getOrNull()
    }
}
