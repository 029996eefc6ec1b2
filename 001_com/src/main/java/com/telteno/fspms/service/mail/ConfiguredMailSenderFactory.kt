/*
 * Builds mail senders from either the global mail server configuration or a per-forwarding custom
 * one. Each builder picks a MailServerConfigData and a password, passes both through
 * MailSenderFactory.configureWith, and wraps the result in JavaApiMailSender with a guaranteed
 * sender address. Creation for a feature or a custom config runs inside
 * EmailFeatureStatusService.withStatusNotifier. The test sender instead returns the configured
 * JavaMailSender directly with short timeouts.
 */
package com.telteno.fspms.service.mail

import com.telteno.fspms.api.alerts.EmailForwardingConfig
import com.telteno.fspms.api.feature.GLOBAL_CONFIG_ATTRIBUTE
import com.telteno.fspms.api.mail.MailServerConfigData
import com.telteno.fspms.api.mail.MailServerConfigurationService
import com.telteno.fspms.api.monitoring.feature.FeatureType
import com.telteno.fspms.monitoring.feature.EmailFeatureStatusService
import com.telteno.fspms.service.storage.SecureStorage
import com.telteno.fspms.service.storage.getSavedPassword
import org.springframework.mail.javamail.JavaMailSender
import org.springframework.stereotype.Service

@Service
open class ConfiguredMailSenderFactory(
        internal val mailSenderFactory: MailSenderFactory,
        internal val defaultConfigurationService: MailServerConfigurationService,
        private val emailFeatureStatusService: EmailFeatureStatusService,
        internal val secureStorage: SecureStorage
) {

    open fun createMailSender(featureType: FeatureType): MailSender = emailFeatureStatusService.withStatusNotifier(
            featureType,
            {
                createMailSender()
            }
    )

    /**
     * Uses the global server configuration and the root password. It throws
     * MailConfigurationException when no global configuration is stored.
     */
    open fun createMailSender(): MailSender {
        val mailServerConfig: MailServerConfigData = getGlobalMailServerConfig()
        val password = defaultConfigurationService.getRootPassword()
        val javaMailSenderImpl = mailSenderFactory.createMailSender()
                .configureWith(mailServerConfig, password)

        return JavaApiMailSender(javaMailSenderImpl, ensureFromField(mailServerConfig.mailFrom))
    }

    /**
     * useDefaultServer decides both inputs together: it takes the global config with the root
     * password, or the custom config with the password saved under credentialsId. A missing custom
     * config throws MailConfigurationException inside the notifier block.
     */
    open fun createMailSender(customConfig: EmailForwardingConfig): MailSender = emailFeatureStatusService.withStatusNotifier(
            FeatureType.EMAIL,
            customConfig,
            {
                val mailServerConfig: MailServerConfigData = if (customConfig.useDefaultServer) {
                    getGlobalMailServerConfig()
                } else {
                    customConfig.mailServerConfig ?: throw MailConfigurationException("Custom mail server configuration is missing")
                }

                val password = if (customConfig.useDefaultServer) {
                    defaultConfigurationService.getRootPassword()
                } else {
                    secureStorage.getSavedPassword(customConfig.credentialsId)
                }

                val javaMailSenderImpl = mailSenderFactory.createMailSender()
                        .configureWith(mailServerConfig, password)

                JavaApiMailSender(javaMailSenderImpl, ensureFromField(mailServerConfig.mailFrom))
            }
    )

    /**
     * Password precedence is: default configuration, then changedPassword, then the saved
     * credentials, and finally the root password. Example: useDefaultConfiguration false,
     * changedPassword null, credentialsId "c1" gives the password saved under "c1".
     */
    open fun createTestMailSender(
            serverConfigData: MailServerConfigData,
            changedPassword: String?,
            credentialsId: String?,
            useDefaultConfiguration: Boolean
    ): JavaMailSender {
        val mailServerConfig = if (useDefaultConfiguration) {
            getGlobalMailServerConfig()
        } else {
            serverConfigData
        }

        val password = when {
            useDefaultConfiguration -> {
                defaultConfigurationService.getRootPassword()
            }
            changedPassword != null -> {
                changedPassword
            }
            credentialsId != null -> {
                secureStorage.getSavedPassword(credentialsId)
            }
            else -> {
                defaultConfigurationService.getRootPassword()
            }
        }

        // Unlike the other builders, this result is neither wrapped in JavaApiMailSender nor
        // passed through the status notifier.
        return mailSenderFactory.createMailSender()
                .configureWith(mailServerConfig, password)
                .apply {
                    // 10 second SMTP timeouts for the test sender
                    set("mail.smtp.timeout", "10000")
                    set("mail.smtp.connectiontimeout", "10000")
                }
    }

    /**
     * The error is always recorded under GLOBAL_CONFIG_ATTRIBUTE, even for senders built from a
     * custom configuration.
     */
    open fun logMailSendingError(featureType: FeatureType, e: Throwable) {
        emailFeatureStatusService.logSendingError(featureType, GLOBAL_CONFIG_ATTRIBUTE, e)
    }

    internal fun getGlobalMailServerConfig() =
            defaultConfigurationService.loadConfig() ?: throw MailConfigurationException("Email server is not configured")

    /**
     * Both null and "" fall back to the fixed address, so the sender always gets a non-empty from
     * value.
     */
    internal fun ensureFromField(mailFrom: String?) =
            if (mailFrom.isNullOrEmpty()) "policy-manager@mail.example" else mailFrom
}
