/*
 * Registers one Spring bean per outbound Exchange virus-scanning setting, each a generator built
 * from a dotted key under windows.microsoft.exchange.transport_protection.outbound.virus_scanning.
 * Spring names each bean after its method. The class keeps no fields, so the beans share no state
 * and need no call order. The generator class differs by kind of setting: the enabled flag and the
 * quarantine and disinfect values use RawJsonGenerator, action and notify_administrator use
 * StringGenerator, and include, exclude and "do not" lists use EssMatchListGenerator. The two
 * notifications use EssNotificationGenerator.
 */
package com.telteno.fspms.service.cosmos.settings.windows.ess.exchange.transport_protection.outbound

import com.telteno.fspms.service.cosmos.generators.RawJsonGenerator
import com.telteno.fspms.service.cosmos.generators.StringGenerator
import com.telteno.fspms.service.cosmos.generators.custom.EssMatchListGenerator
import com.telteno.fspms.service.cosmos.generators.custom.EssNotificationGenerator
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class OutboundVirusScanningSettings {
    @Bean
    fun outboundVirusScanningEnabled() = RawJsonGenerator("windows.microsoft.exchange.transport_protection.outbound.virus_scanning.enabled")

    @Bean
    fun outboundIncludedVirusScanning() = EssMatchListGenerator("windows.microsoft.exchange.transport_protection.outbound.virus_scanning.included")

    @Bean
    fun outboundExcludedVirusScanning() = EssMatchListGenerator("windows.microsoft.exchange.transport_protection.outbound.virus_scanning.excluded")

    @Bean
    fun outboundExclusionListVirusScanning() = EssMatchListGenerator("windows.microsoft.exchange.transport_protection.outbound.virus_scanning.exclusion_list")

    @Bean
    fun outboundVirusScanningAttemptToDisinfect() = RawJsonGenerator("windows.microsoft.exchange.transport_protection.outbound.virus_scanning.attempt_to_disinfect")

    @Bean
    fun outboundVirusScanningAction() = StringGenerator("windows.microsoft.exchange.transport_protection.outbound.virus_scanning.action")

    @Bean
    fun outboundVirusScanningQuarantine() = RawJsonGenerator("windows.microsoft.exchange.transport_protection.outbound.virus_scanning.quarantine")

    @Bean
    fun outboundVirusScanningNotQuarantine() = EssMatchListGenerator("windows.microsoft.exchange.transport_protection.outbound.virus_scanning.do_not_quarantine_these_infections")

    @Bean
    fun outboundVirusScanningNotificationToSender() = EssNotificationGenerator("windows.microsoft.exchange.transport_protection.outbound.virus_scanning.notification_to_sender",
            *arrayOf("windows.microsoft.exchange.transport_protection.outbound.virus_scanning.notification_to_sender.body",
                    "windows.microsoft.exchange.transport_protection.outbound.virus_scanning.notification_to_sender.subject",
                    "windows.microsoft.exchange.transport_protection.outbound.virus_scanning.notification_to_sender.description"))

    @Bean
    fun outboundVirusScanningNotificationToRecipient() = EssNotificationGenerator("windows.microsoft.exchange.transport_protection.outbound.virus_scanning.notification_to_recipient",
            *arrayOf("windows.microsoft.exchange.transport_protection.outbound.virus_scanning.notification_to_recipient.body",
                    "windows.microsoft.exchange.transport_protection.outbound.virus_scanning.notification_to_recipient.subject",
                    "windows.microsoft.exchange.transport_protection.outbound.virus_scanning.notification_to_recipient.description"))

    @Bean
    fun outboundNotNotifyOnTheseInfection() = EssMatchListGenerator("windows.microsoft.exchange.transport_protection.outbound.virus_scanning.do_not_notify_on_these_infections")

    @Bean
    fun outboundVirusScanningNotifyAdministrator() = StringGenerator("windows.microsoft.exchange.transport_protection.outbound.virus_scanning.notify_administrator")
}
