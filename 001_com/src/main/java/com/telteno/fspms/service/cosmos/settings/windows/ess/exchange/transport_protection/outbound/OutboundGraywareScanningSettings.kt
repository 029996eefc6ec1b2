/*
 * Registers singleton beans for outbound grayware scanning, each bound to a key under
 * windows.microsoft.exchange.transport_protection.outbound.grayware_scanning. It follows the
 * outbound feature pattern: enabled, action, an exclusion list, quarantine keys, sender and
 * recipient notifications and admin notification. Spring creates each bean once at startup, and
 * none depends on another.
 */
package com.telteno.fspms.service.cosmos.settings.windows.ess.exchange.transport_protection.outbound

import com.telteno.fspms.service.cosmos.generators.RawJsonGenerator
import com.telteno.fspms.service.cosmos.generators.StringGenerator
import com.telteno.fspms.service.cosmos.generators.custom.EssMatchListGenerator
import com.telteno.fspms.service.cosmos.generators.custom.EssNotificationGenerator
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class OutboundGraywareScanningSettings {
    /**
     * The bean name is the method name, so it must stay unique across every configuration class in
     * the context.
     */
    @Bean
    fun outboundGraywareScanningEnabled(): RawJsonGenerator {
        return RawJsonGenerator("windows.microsoft.exchange.transport_protection.outbound.grayware_scanning.enabled")
    }

    @Bean
    fun outboundGraywareScanningAction(): StringGenerator {
        return StringGenerator("windows.microsoft.exchange.transport_protection.outbound.grayware_scanning.action")
    }

    /**
     * The method name says Excluded, but the key ends in exclusion_list. Search by key text to
     * find this bean.
     */
    @Bean
    fun outboundExcludedGraywareScanning(): EssMatchListGenerator {
        return EssMatchListGenerator("windows.microsoft.exchange.transport_protection.outbound.grayware_scanning.exclusion_list")
    }

    @Bean
    fun outboundGraywareScanningQuarantine(): RawJsonGenerator {
        return RawJsonGenerator("windows.microsoft.exchange.transport_protection.outbound.grayware_scanning.quarantine")
    }

    /**
     * A match list whose key ends in do_not_quarantine_these_grayware.
     */
    @Bean
    fun outboundGraywareScanningNotQuarantine(): EssMatchListGenerator {
        return EssMatchListGenerator("windows.microsoft.exchange.transport_protection.outbound.grayware_scanning.do_not_quarantine_these_grayware")
    }

    /**
     * The trailing comma after the last child key is valid Kotlin and does not add an element, so
     * the generator still gets three child keys after the parent.
     */
    @Bean
    fun outboundGraywareScanningNotificationToSender(): EssNotificationGenerator {
        return EssNotificationGenerator(
            "windows.microsoft.exchange.transport_protection.outbound.grayware_scanning.notification_to_sender",
            *arrayOf(
                "windows.microsoft.exchange.transport_protection.outbound.grayware_scanning.notification_to_sender.body",
                "windows.microsoft.exchange.transport_protection.outbound.grayware_scanning.notification_to_sender.subject",
                "windows.microsoft.exchange.transport_protection.outbound.grayware_scanning.notification_to_sender.description",
            )
        )
    }

    /**
     * Same shape as the sender bean, with notification_to_recipient as the parent of the body,
     * subject and description keys.
     */
    @Bean
    fun outboundGraywareScanningNotificationToRecipient(): EssNotificationGenerator {
        return EssNotificationGenerator(
            "windows.microsoft.exchange.transport_protection.outbound.grayware_scanning.notification_to_recipient",
            *arrayOf(
                "windows.microsoft.exchange.transport_protection.outbound.grayware_scanning.notification_to_recipient.body",
                "windows.microsoft.exchange.transport_protection.outbound.grayware_scanning.notification_to_recipient.subject",
                "windows.microsoft.exchange.transport_protection.outbound.grayware_scanning.notification_to_recipient.description",
            )
        )
    }

    @Bean
    fun outboundNotNotifyOnTheseGrayware(): EssMatchListGenerator {
        return EssMatchListGenerator("windows.microsoft.exchange.transport_protection.outbound.grayware_scanning.do_not_notify_on_these_grayware")
    }

    /**
     * notify_administrator is a StringGenerator in this class.
     */
    @Bean
    fun outboundGraywareScanningNotifyAdministrator(): StringGenerator {
        return StringGenerator("windows.microsoft.exchange.transport_protection.outbound.grayware_scanning.notify_administrator")
    }
}
