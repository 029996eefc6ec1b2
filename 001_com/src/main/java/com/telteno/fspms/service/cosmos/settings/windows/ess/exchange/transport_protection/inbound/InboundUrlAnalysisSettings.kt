/*
 * Registers the inbound URL-analysis settings as Spring beans, one generator per key under the
 * inbound url_analysis prefix. The enable, quarantine and administrator-notification keys use
 * RawJsonGenerator, and the action uses StringGenerator. EssMatchListGenerator serves the trusted
 * and denied website lists, and EssNotificationGenerator the sender and recipient notifications.
 */
package com.telteno.fspms.service.cosmos.settings.windows.ess.exchange.transport_protection.inbound

import com.telteno.fspms.service.cosmos.generators.RawJsonGenerator
import com.telteno.fspms.service.cosmos.generators.StringGenerator
import com.telteno.fspms.service.cosmos.generators.custom.EssMatchListGenerator
import com.telteno.fspms.service.cosmos.generators.custom.EssNotificationGenerator

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class InboundUrlAnalysisSettings {

    @Bean
    fun inboundUrlAnalysisEnabled() = RawJsonGenerator(
            "windows.microsoft.exchange.transport_protection.inbound.url_analysis.enabled"
    )

    @Bean
    fun inboundUrlAnalysisAction() = StringGenerator(
            "windows.microsoft.exchange.transport_protection.inbound.url_analysis.action"
    )

    /**
     * The spread operator passes the subject, body and description sub-keys, in that order, to the
     * generator's vararg parameter after the parent notification key.
     */
    @Bean
    fun inboundUrlAnalysisNotificationToSender() = EssNotificationGenerator(
            "windows.microsoft.exchange.transport_protection.inbound.url_analysis.notification_to_sender",
            *arrayOf(
                    "windows.microsoft.exchange.transport_protection.inbound.url_analysis.notification_to_sender.subject",
                    "windows.microsoft.exchange.transport_protection.inbound.url_analysis.notification_to_sender.body",
                    "windows.microsoft.exchange.transport_protection.inbound.url_analysis.notification_to_sender.description"
            )
    )

    @Bean
    fun inboundUrlAnalysisNotificationToRecipient() = EssNotificationGenerator(
            "windows.microsoft.exchange.transport_protection.inbound.url_analysis.notification_to_recipient",
            *arrayOf(
                    "windows.microsoft.exchange.transport_protection.inbound.url_analysis.notification_to_recipient.subject",
                    "windows.microsoft.exchange.transport_protection.inbound.url_analysis.notification_to_recipient.body",
                    "windows.microsoft.exchange.transport_protection.inbound.url_analysis.notification_to_recipient.description"
            )
    )

    /**
     * Built as a RawJsonGenerator, whereas the notify_administrator keys of the archive,
     * attachment and grayware sections use StringGenerator.
     */
    @Bean
    fun inboundUrlAnalysisNotifyAdministrator() = RawJsonGenerator(
            "windows.microsoft.exchange.transport_protection.inbound.url_analysis.notify_administrator"
    )

    @Bean
    fun inboundUrlAnalysisQuarantine() = RawJsonGenerator(
            "windows.microsoft.exchange.transport_protection.inbound.url_analysis.quarantine"
    )

    /**
     * Trusted and denied websites are two separate keys, each its own bean; nothing in this class
     * orders or merges them.
     */
    @Bean
    fun inboundUrlAnalysisTrustedWebsites() = EssMatchListGenerator(
            "windows.microsoft.exchange.transport_protection.inbound.url_analysis.trusted_websites"
    )

    @Bean
    fun inboundUrlAnalysisDeniedWebsites() = EssMatchListGenerator(
            "windows.microsoft.exchange.transport_protection.inbound.url_analysis.denied_websites"
    )
}
