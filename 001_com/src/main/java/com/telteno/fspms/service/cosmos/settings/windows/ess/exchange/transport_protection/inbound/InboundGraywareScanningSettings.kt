/*
 * Registers the inbound grayware-scanning settings as Spring beans, one generator per key under
 * the inbound grayware_scanning prefix, with the generator class picked by the kind of value.
 * RawJsonGenerator serves the enable and quarantine switches, and StringGenerator the action and
 * administrator keys. EssMatchListGenerator serves the exclusion, do-not-quarantine and
 * do-not-notify lists, and EssNotificationGenerator the two notifications. The beans hold no
 * shared state and need no call order.
 */
package com.telteno.fspms.service.cosmos.settings.windows.ess.exchange.transport_protection.inbound

import com.telteno.fspms.service.cosmos.generators.RawJsonGenerator
import com.telteno.fspms.service.cosmos.generators.StringGenerator
import com.telteno.fspms.service.cosmos.generators.custom.EssMatchListGenerator
import com.telteno.fspms.service.cosmos.generators.custom.EssNotificationGenerator

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class InboundGraywareScanningSettings {

    @Bean
    fun inboundGraywareScanningEnabled() = RawJsonGenerator(
            "windows.microsoft.exchange.transport_protection.inbound.grayware_scanning.enabled"
    )

    @Bean
    fun inboundGraywareScanningAction() = StringGenerator(
            "windows.microsoft.exchange.transport_protection.inbound.grayware_scanning.action"
    )

    /**
     * This list's key ends in exclusion_list, unlike the included and excluded pair of keys used
     * by the archive and attachment sections.
     */
    @Bean
    fun inboundExcludedGraywareScanning() = EssMatchListGenerator(
            "windows.microsoft.exchange.transport_protection.inbound.grayware_scanning.exclusion_list"
    )

    @Bean
    fun inboundGraywareScanningQuarantine() = RawJsonGenerator(
            "windows.microsoft.exchange.transport_protection.inbound.grayware_scanning.quarantine"
    )

    @Bean
    fun inboundGraywareScanningNotQuarantine() = EssMatchListGenerator(
            "windows.microsoft.exchange.transport_protection.inbound.grayware_scanning.do_not_quarantine_these_grayware"
    )

    /**
     * The spread operator hands the three sub-keys to the generator's vararg parameter in body,
     * subject, description order. The recipient bean below uses the same order.
     */
    @Bean
    fun inboundGraywareScanningNotificationToSender() = EssNotificationGenerator(
            "windows.microsoft.exchange.transport_protection.inbound.grayware_scanning.notification_to_sender",
            *arrayOf(
                    "windows.microsoft.exchange.transport_protection.inbound.grayware_scanning.notification_to_sender.body",
                    "windows.microsoft.exchange.transport_protection.inbound.grayware_scanning.notification_to_sender.subject",
                    "windows.microsoft.exchange.transport_protection.inbound.grayware_scanning.notification_to_sender.description"
            )
    )

    @Bean
    fun inboundGraywareScanningNotificationToRecipient() = EssNotificationGenerator(
            "windows.microsoft.exchange.transport_protection.inbound.grayware_scanning.notification_to_recipient",
            *arrayOf(
                    "windows.microsoft.exchange.transport_protection.inbound.grayware_scanning.notification_to_recipient.body",
                    "windows.microsoft.exchange.transport_protection.inbound.grayware_scanning.notification_to_recipient.subject",
                    "windows.microsoft.exchange.transport_protection.inbound.grayware_scanning.notification_to_recipient.description"
            )
    )

    /**
     * Do-not-notify entries sit under their own key, separate from the do-not-quarantine list read
     * by the bean above.
     */
    @Bean
    fun inboundNotNotifyOnTheseGrayware() = EssMatchListGenerator(
            "windows.microsoft.exchange.transport_protection.inbound.grayware_scanning.do_not_notify_on_these_grayware"
    )

    @Bean
    fun inboundGraywareScanningNotifyAdministrator() = StringGenerator(
            "windows.microsoft.exchange.transport_protection.inbound.grayware_scanning.notify_administrator"
    )
}
