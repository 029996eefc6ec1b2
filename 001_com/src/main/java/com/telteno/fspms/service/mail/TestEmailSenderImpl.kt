/*
 * Sends one test message through a mail sender built from the given server settings, and turns the
 * outcome into a SendTestEmailStatus with a localized text. The recipient is checked first. Only a
 * valid address leads ConfiguredMailSenderFactory to create a sender, which sends the message
 * built by createTestMessage. Any throwable on that path goes to failureHandler. It maps the known
 * configuration and mail failures to failure statuses and rethrows anything else wrapped in a
 * RuntimeException.
 */
package com.telteno.fspms.service.mail

import com.telteno.common.net.EmailAddressUtils
import com.telteno.common.util.ResourceUtils.getResourceString
import com.telteno.fspms.api.mail.MailServerConfigData
import com.telteno.fspms.api.mail.SendTestEmailStatus
import com.telteno.fspms.api.mail.TestEmailSender
import org.apache.commons.lang3.StringUtils
import org.slf4j.LoggerFactory
import org.springframework.context.annotation.Scope
import org.springframework.context.annotation.ScopedProxyMode
import org.springframework.mail.MailAuthenticationException
import org.springframework.mail.MailException
import org.springframework.mail.SimpleMailMessage
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import java.net.URISyntaxException
import java.net.UnknownHostException

@Service("testEmailSender")
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
class TestEmailSenderImpl(
        private val configuredMailSenderFactory: ConfiguredMailSenderFactory
) : TestEmailSender {

    @Transactional(readOnly = true)
    override fun sendTestEmail(
            to: String?,
            configData: MailServerConfigData,
            password: String?,
            credentialsId: String?,
            useDefaultServerConfiguration: Boolean
    ): SendTestEmailStatus {
        // StringUtils.isBlank is true for null, so the else branch runs only with a non-null
        // address, which is what makes the to!! below hold.
        return if (StringUtils.isBlank(to) || !EmailAddressUtils.isValidEmailAddress(to)) {
            logger.warn("Invalid destination e-mail address")
            SendTestEmailStatus.createFailure(getResourceString("testEmail.invalidRecipient"))
        } else {
            // runCatching captures exceptions from both creating the sender and sending, so
            // configuration errors and send errors reach the same handler.
            runCatching {
                configuredMailSenderFactory
                        .createTestMailSender(configData, password, credentialsId, useDefaultServerConfiguration)
                        .send(createTestMessage(configData.mailFrom, to!!))
            }.fold(successHandler, failureHandler(configData.serverAddress))
        }
    }

    private val successHandler = { _: Unit ->
        SendTestEmailStatus.createSuccess(getResourceString("testEmail.success"))
    }

    /**
     * Built on each call so that the unknown-server text can name the address from configData.
     */
    private fun failureHandler(serverAddress: String?) = { t: Throwable ->
        when (t) {
            is URISyntaxException, is MailConfigurationException -> {
                logger.warn("Failed to configure e-mail server", t)
                SendTestEmailStatus.createFailure(getResourceString("testEmail.configurationError"))
            }
            is MailAuthenticationException -> {
                // This branch must stay ahead of the MailException branch because
                // MailAuthenticationException is a subclass of it; placed lower, it would get the
                // generic handling.
                logger.warn("Failed to send test e-mail message", t)
                SendTestEmailStatus.createFailure(getResourceString("testEmail.authenticationError"))
            }
            is MailException -> {
                logger.warn("Failed to send test e-mail message", t)

                // rootCause is the innermost nested cause, or null when there is none, and null
                // falls to the external-error text. A host name that cannot be resolved yields the
                // unknown-server text with serverAddress filled in, or the word null if that
                // address was null.
                SendTestEmailStatus.createFailure(when (t.rootCause) {
                    is UnknownHostException -> getResourceString("testEmail.unknownServer", "$serverAddress")
                    else -> getResourceString("testEmail.externalError")
                })
            }
            else -> {
                // Unexpected throwables are not turned into a status; the caller receives them
                // wrapped.
                throw RuntimeException(t)
            }
        }
    }

    private fun createTestMessage(sender: String?, receiver: String): SimpleMailMessage {
        return SimpleMailMessage().apply {
            // Fall back to a default sender address when none is configured
            setFrom(if (sender.isNullOrBlank()) "policy-manager@vendor.example" else sender)
            setTo(receiver)
            setSubject(getResourceString("testEmail.subject"))
            setText(getResourceString("testEmail.body"))
        }
    }

    private companion object {
        @JvmStatic
        private val logger = LoggerFactory.getLogger(TestEmailSenderImpl::class.java)!!
    }
}
