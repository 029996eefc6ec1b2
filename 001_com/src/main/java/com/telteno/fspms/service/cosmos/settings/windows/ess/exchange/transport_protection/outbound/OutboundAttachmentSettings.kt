/*
 * Registers singleton beans for outbound attachment filtering, each bound to a key under
 * windows.microsoft.exchange.transport_protection.outbound.attachment_filtering. The layout
 * matches the other outbound feature classes: an enabled key, included and excluded lists, an
 * action, quarantine keys, two notification beans and admin notification. Spring creates each bean
 * once at startup, and the methods share nothing.
 */
package com.telteno.fspms.service.cosmos.settings.windows.ess.exchange.transport_protection.outbound

import com.telteno.fspms.service.cosmos.generators.RawJsonGenerator
import com.telteno.fspms.service.cosmos.generators.StringGenerator
import com.telteno.fspms.service.cosmos.generators.custom.EssMatchListGenerator
import com.telteno.fspms.service.cosmos.generators.custom.EssNotificationGenerator
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class OutboundAttachmentSettings {
    /**
     * The outbound prefix in the method name keeps this bean's name apart from similarly named
     * beans in other configuration classes.
     */
    @Bean
    fun outboundAttachmentFilteringEnabled(): RawJsonGenerator {
        return RawJsonGenerator("windows.microsoft.exchange.transport_protection.outbound.attachment_filtering.enabled")
    }

    @Bean
    fun outboundIncludedAttachments(): EssMatchListGenerator {
        return EssMatchListGenerator("windows.microsoft.exchange.transport_protection.outbound.attachment_filtering.included")
    }

    @Bean
    fun outboundExcludedAttachments(): EssMatchListGenerator {
        return EssMatchListGenerator("windows.microsoft.exchange.transport_protection.outbound.attachment_filtering.excluded")
    }

    /**
     * There is a single action key for attachment filtering, with no separate keys per condition
     * as in archive processing.
     */
    @Bean
    fun outboundAttachmentAction(): StringGenerator {
        return StringGenerator("windows.microsoft.exchange.transport_protection.outbound.attachment_filtering.action")
    }

    @Bean
    fun outboundAttachmentQuarantine(): RawJsonGenerator {
        return RawJsonGenerator("windows.microsoft.exchange.transport_protection.outbound.attachment_filtering.quarantine")
    }

    /**
     * Despite the shortened method name, the key ends in do_not_quarantine_these_attachments.
     */
    @Bean
    fun outboundAttachmentNotQuarantine(): EssMatchListGenerator {
        return EssMatchListGenerator("windows.microsoft.exchange.transport_protection.outbound.attachment_filtering.do_not_quarantine_these_attachments")
    }

    /**
     * Spreading the array passes each child key as its own vararg element after the parent key.
     * Here that gives the parent notification_to_sender plus .body, .subject and .description.
     */
    @Bean
    fun outboundAttachmentNotificationToSender(): EssNotificationGenerator {
        return EssNotificationGenerator(
            "windows.microsoft.exchange.transport_protection.outbound.attachment_filtering.notification_to_sender",
            *arrayOf(
                "windows.microsoft.exchange.transport_protection.outbound.attachment_filtering.notification_to_sender.body",
                "windows.microsoft.exchange.transport_protection.outbound.attachment_filtering.notification_to_sender.subject",
                "windows.microsoft.exchange.transport_protection.outbound.attachment_filtering.notification_to_sender.description"
            )
        )
    }

    /**
     * The child keys are in the same body, subject, description order as the sender bean above.
     */
    @Bean
    fun outboundAttachmentNotificationToRecipient(): EssNotificationGenerator {
        return EssNotificationGenerator(
            "windows.microsoft.exchange.transport_protection.outbound.attachment_filtering.notification_to_recipient",
            *arrayOf(
                "windows.microsoft.exchange.transport_protection.outbound.attachment_filtering.notification_to_recipient.body",
                "windows.microsoft.exchange.transport_protection.outbound.attachment_filtering.notification_to_recipient.subject",
                "windows.microsoft.exchange.transport_protection.outbound.attachment_filtering.notification_to_recipient.description"
            )
        )
    }

    /**
     * A match list bean whose key ends in do_not_notify_on_these_attachments.
     */
    @Bean
    fun outboundNotNotifyOnTheseAttachments(): EssMatchListGenerator {
        return EssMatchListGenerator("windows.microsoft.exchange.transport_protection.outbound.attachment_filtering.do_not_notify_on_these_attachments")
    }

    /**
     * notify_administrator is a StringGenerator here, the same type the virus-scanning and archive
     * classes use for this key.
     */
    @Bean
    fun outboundAttachmentNotifyAdministrator(): StringGenerator {
        return StringGenerator("windows.microsoft.exchange.transport_protection.outbound.attachment_filtering.notify_administrator")
    }
}
