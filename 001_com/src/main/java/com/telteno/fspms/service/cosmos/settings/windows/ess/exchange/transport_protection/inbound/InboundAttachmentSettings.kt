/*
 * Registers the inbound attachment-filtering settings as Spring beans, one generator per dotted
 * key under the inbound attachment_filtering prefix. The enable and quarantine switches use
 * RawJsonGenerator, and the action and administrator keys use StringGenerator.
 * EssMatchListGenerator serves the included, excluded, do-not-quarantine and do-not-notify lists.
 * The sender and recipient notifications use EssNotificationGenerator, each with three sub-keys.
 * Each bean is independent and named after its method, so these method names must not repeat those
 * of the other inbound configuration classes.
 */
package com.telteno.fspms.service.cosmos.settings.windows.ess.exchange.transport_protection.inbound

import com.telteno.fspms.service.cosmos.generators.RawJsonGenerator
import com.telteno.fspms.service.cosmos.generators.StringGenerator
import com.telteno.fspms.service.cosmos.generators.custom.EssMatchListGenerator
import com.telteno.fspms.service.cosmos.generators.custom.EssNotificationGenerator

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class InboundAttachmentSettings {

    @Bean
    fun inboundAttachmentFilteringEnabled() = RawJsonGenerator(
            "windows.microsoft.exchange.transport_protection.inbound.attachment_filtering.enabled"
    )

    @Bean
    fun inboundIncludedAttachments() = EssMatchListGenerator(
            "windows.microsoft.exchange.transport_protection.inbound.attachment_filtering.included"
    )

    @Bean
    fun inboundExcludedAttachments() = EssMatchListGenerator(
            "windows.microsoft.exchange.transport_protection.inbound.attachment_filtering.excluded"
    )

    @Bean
    fun inboundAttachmentAction() = StringGenerator(
            "windows.microsoft.exchange.transport_protection.inbound.attachment_filtering.action"
    )

    @Bean
    fun inboundAttachmentQuarantine() = RawJsonGenerator(
            "windows.microsoft.exchange.transport_protection.inbound.attachment_filtering.quarantine"
    )

    /**
     * Attachments exempt from quarantine are read from a key of their own, separate from the
     * quarantine switch in the bean above.
     */
    @Bean
    fun inboundAttachmentNotQuarantine() = EssMatchListGenerator(
            "windows.microsoft.exchange.transport_protection.inbound.attachment_filtering.do_not_quarantine_these_attachments"
    )

    /**
     * The spread operator passes the body, subject and description sub-keys as separate vararg
     * arguments after the parent notification key. The recipient bean below lists them in the same
     * order.
     */
    @Bean
    fun inboundAttachmentNotificationToSender() = EssNotificationGenerator(
            "windows.microsoft.exchange.transport_protection.inbound.attachment_filtering.notification_to_sender",
            *arrayOf(
                    "windows.microsoft.exchange.transport_protection.inbound.attachment_filtering.notification_to_sender.body",
                    "windows.microsoft.exchange.transport_protection.inbound.attachment_filtering.notification_to_sender.subject",
                    "windows.microsoft.exchange.transport_protection.inbound.attachment_filtering.notification_to_sender.description"
            )
    )

    @Bean
    fun inboundAttachmentNotificationToRecipient() = EssNotificationGenerator(
            "windows.microsoft.exchange.transport_protection.inbound.attachment_filtering.notification_to_recipient",
            *arrayOf(
                    "windows.microsoft.exchange.transport_protection.inbound.attachment_filtering.notification_to_recipient.body",
                    "windows.microsoft.exchange.transport_protection.inbound.attachment_filtering.notification_to_recipient.subject",
                    "windows.microsoft.exchange.transport_protection.inbound.attachment_filtering.notification_to_recipient.description"
            )
    )

    @Bean
    fun inboundNotNotifyOnTheseAttachments() = EssMatchListGenerator(
            "windows.microsoft.exchange.transport_protection.inbound.attachment_filtering.do_not_notify_on_these_attachments"
    )

    @Bean
    fun inboundAttachmentNotifyAdministrator() = StringGenerator(
            "windows.microsoft.exchange.transport_protection.inbound.attachment_filtering.notify_administrator"
    )
}
