/*
 * Wraps mail senders for the email and scheduled reporting features so that each send, send
 * failure and configuration failure is saved as a feature status event. The public overloads pick
 * the attribute map, either the global one or one built from the domain id and name of a custom
 * forwarding config. They pass it to the private overload, which builds the sender and returns a
 * wrapper that logs each outcome. Exceptions are rethrown after logging, so callers still see
 * them.
 */
package com.telteno.fspms.monitoring.feature

import com.telteno.fspms.api.alerts.EmailForwardingConfig
import com.telteno.fspms.api.domain.DomainTree
import com.telteno.fspms.api.feature.GLOBAL_CONFIG_ATTRIBUTE
import com.telteno.fspms.api.feature.getCustomConfigAttributes
import com.telteno.fspms.api.monitoring.feature.FeatureEventType
import com.telteno.fspms.api.monitoring.feature.FeatureStatusService
import com.telteno.fspms.api.monitoring.feature.FeatureType
import com.telteno.fspms.service.alerting.CustomForwardingConfigHolder
import com.telteno.fspms.service.mail.MailConfigurationException
import com.telteno.fspms.service.mail.MailSender
import com.telteno.fspms.service.mail.UnableToDeliverException
import javax.mail.MessagingException
import org.springframework.mail.MailAuthenticationException
import org.springframework.stereotype.Service

@Service
class EmailFeatureStatusService(
    private val featureStatusService: FeatureStatusService,
    private val customForwardingConfigHolder: CustomForwardingConfigHolder,
    private val domainTree: DomainTree
) {

    /**
     * For a custom config, the owning domain id comes from the forwarding config holder and its
     * name from the domain tree, so events are tagged with that domain.
     */
    fun withStatusNotifier(featureType: FeatureType, customConfig: EmailForwardingConfig, createMailSender: () -> MailSender): MailSender {
        val domainId = customForwardingConfigHolder.getDomainId(customConfig)
        val domainName = domainTree.getDomainName(domainId)
        return withStatusNotifier(featureType, getCustomConfigAttributes(domainId, domainName), createMailSender)
    }

    fun withStatusNotifier(featureType: FeatureType, createMailSender: () -> MailSender): MailSender =
        withStatusNotifier(featureType, GLOBAL_CONFIG_ATTRIBUTE, createMailSender)

    private fun withStatusNotifier(featureType: FeatureType, configAttribute: Map<String, String>, createMailSender: () -> MailSender): MailSender {
        // Only EMAIL and SCHEDULED_REPORTING are accepted; any other feature fails before the
        // sender is created.
        if (featureType != FeatureType.EMAIL && featureType != FeatureType.SCHEDULED_REPORTING) {
            throw IllegalArgumentException("feature is not related to email")
        }
        return try {
            val mailSender = createMailSender()
            // The returned sender logs SUCCESS after a send, or logs a typed error event and then
            // rethrows.
            MailSender {
                try {
                    mailSender.sendMessage(it)
                    logEmailSent(featureType, configAttribute)
                } catch (e: Exception) {
                    logSendingError(featureType, configAttribute, e)
                    throw e
                }
            }
        } catch (e: MailConfigurationException) {
            logInvalidConfiguration(featureType, configAttribute)
            throw e
        }
    }

    private fun logEmailSent(featureType: FeatureType, attributes: Map<String, String>) {
        featureStatusService.saveEvent(featureType, FeatureEventType.SUCCESS, attributes)
    }

    fun logSendingError(featureType: FeatureType, attributes: Map<String, String>, e: Throwable) {
        // Maps the exception class to an event type, with UNKNOWN_ERROR for anything unmatched;
        // the first matching branch wins.
        when (e) {
            is MailAuthenticationException -> featureStatusService.saveEvent(featureType, FeatureEventType.MAIL_SERVER_AUTHENTICATION_ERROR, attributes)
            is MessagingException -> featureStatusService.saveEvent(featureType, FeatureEventType.EMAIL_MESSAGING_ERROR, attributes)
            is UnableToDeliverException -> featureStatusService.saveEvent(featureType, FeatureEventType.EMAIL_UNABLE_TO_DELIVER, attributes)
            else -> featureStatusService.saveEvent(featureType, FeatureEventType.UNKNOWN_ERROR, attributes)
        }
    }

    private fun logInvalidConfiguration(featureType: FeatureType, attributes: Map<String, String>) {
        featureStatusService.saveEvent(featureType, FeatureEventType.MAIL_SERVER_CONFIGURATION_ERROR, attributes)
    }
}
