/*
 * Emails one report file as an attachment through a mail sender made for scheduled reporting, and
 * emits the recipients who did not get it. While the message is built and sent, the caller's
 * Authentication is placed in the SecurityContextHolder, and the previous one is put back in
 * doFinally. Delivery failures become lists of undelivered addresses instead of errors, but a
 * MailConfigurationException still propagates. The work is subscribed on the elastic scheduler.
 */
package com.telteno.fspms.reporting.service.schedule

import com.telteno.common.util.ResourceUtils
import com.telteno.fspms.api.monitoring.feature.FeatureType
import com.telteno.fspms.service.mail.ConfiguredMailSenderFactory
import com.telteno.fspms.service.mail.MailConfigurationException
import com.telteno.fspms.service.mail.UnableToDeliverException
import org.slf4j.LoggerFactory
import org.springframework.mail.MailException
import org.springframework.security.core.Authentication
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Component
import reactor.core.publisher.Mono
import reactor.core.scheduler.Schedulers
import java.util.Locale

/**
 * Sends PDF with report content generated according to schedule parameters.
 * Used for scheduled reporting and manual PDF report export.
 */
@Component
class ScheduledReportMailSender(private val mailSenderFactory: ConfiguredMailSenderFactory) {
    @Throws(MailException::class, MailConfigurationException::class)
    fun send(fileName: String, fileContent: ByteArray, recipients: List<String>, domainName: String,
      authentication: Authentication, locale: Locale, bySchedule: Boolean): Mono<List<String>> {
        // Filled in inside flatMap, so it holds the context of the thread that runs the send, not
        // the caller's.
        var defaultAuthentication: Authentication? = null
        return Mono.just(mapOf(fileName to fileContent)).flatMap { reportContents ->
            defaultAuthentication = SecurityContextHolder.getContext().authentication
            SecurityContextHolder.getContext().authentication = authentication
            mailSenderFactory.createMailSender(FeatureType.SCHEDULED_REPORTING)
                    .sendMessage { message ->
                        message.setSubject(ResourceUtils.getResourceString("emailSubject", locale, arrayOf(domainName)))
                                .addRecipients(recipients)
                                .setText(getEmailText(locale, bySchedule))
                                .addAttachments(reportContents)
                    }
            // An empty list means no recipient was reported as undelivered.
            Mono.just(emptyList<String>())
        }.onErrorResume(UnableToDeliverException::class.java) {
            // Partial delivery: only the addresses the exception names are reported back.
            Mono.just(it.undeliveredAddresses)//If some emails were not delivered
            // provide the non-delivered emails
        }.onErrorResume({ it !is MailConfigurationException }) { //If any other error occurs
            // log the error and swallow it
            logger.error(it.message, it)
            // Any other failure except a configuration error is logged and counts as every
            // recipient undelivered.
            Mono.just(recipients)//treat all recipients as undelivered
        }.doFinally {
            //Restore previous authentication
            if (SecurityContextHolder.getContext().authentication == authentication) {
                // Restored only if the context still holds the authentication set above, so a
                // context changed since then is left alone.
                SecurityContextHolder.getContext().authentication = defaultAuthentication
            }
        }.subscribeOn(Schedulers.elastic())
    }

    /**
     * Chooses the body text key by whether the send was scheduled or manual.
     */
    private fun getEmailText(locale: Locale, bySchedule: Boolean): String = ResourceUtils.getResourceString(
        if (bySchedule) "scheduledEmailText" else "manualEmailText", locale)

    /**
     * Logging goes through the factory under the scheduled reporting feature type.
     */
    fun logMailSendingError(exception: Throwable) {
        mailSenderFactory.logMailSendingError(FeatureType.SCHEDULED_REPORTING, exception)
    }

    private val logger = LoggerFactory.getLogger(ScheduledReportMailSender::class.java)
}
