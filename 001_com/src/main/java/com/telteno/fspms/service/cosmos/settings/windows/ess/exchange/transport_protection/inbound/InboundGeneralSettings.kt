/*
 * Exposes the general inbound transport-protection settings as Spring beans, each a generator for
 * one key sitting directly under the inbound prefix rather than in a sub-section. The trusted
 * sender, trusted recipient and FTR exclusion lists use EssMatchListGenerator, and the
 * nested-message limit uses IntegerGenerator. The two actions and the admin notification use
 * StringGenerator, and the quarantine and FTR switches use RawJsonGenerator.
 */
package com.telteno.fspms.service.cosmos.settings.windows.ess.exchange.transport_protection.inbound

import com.telteno.fspms.service.cosmos.generators.IntegerGenerator
import com.telteno.fspms.service.cosmos.generators.RawJsonGenerator
import com.telteno.fspms.service.cosmos.generators.StringGenerator
import com.telteno.fspms.service.cosmos.generators.custom.EssMatchListGenerator

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class InboundGeneralSettings {
    @Bean
    fun inboundTrustedSenders() = EssMatchListGenerator("windows.microsoft.exchange.transport_protection.inbound.trusted_senders")

    @Bean
    fun inboundTrustedRecipients() = EssMatchListGenerator("windows.microsoft.exchange.transport_protection.inbound.trusted_recipients")

    @Bean
    fun inboundActionOnMalformedMails() = StringGenerator(
            "windows.microsoft.exchange.transport_protection.inbound.action_on_malformed_mails"
    )

    /**
     * The nested-message limit and the action taken on reaching it, built in the next bean, are
     * stored under two separate keys.
     */
    @Bean
    fun inboundMaxNestedMessages() = IntegerGenerator("windows.microsoft.exchange.transport_protection.inbound.max_nested_messages")

    @Bean
    fun inboundActionOnMaxNestedMessages() = StringGenerator("windows.microsoft.exchange.transport_protection.inbound.action_on_max_nested_messages")

    @Bean
    fun inboundQuarantineProblematicMessages() = RawJsonGenerator("windows.microsoft.exchange.transport_protection.inbound.quarantine_problematic_messages")

    @Bean
    fun inboundAdminNotificationOnProblematicMessages() = StringGenerator("windows.microsoft.exchange.transport_protection.inbound.admin_notification_on_problematic_messages")

    /**
     * The use_ftr switch and the ftr_exclusions list in the next bean are separate keys with
     * different generator types.
     */
    @Bean
    fun inboundUseFtr() = RawJsonGenerator("windows.microsoft.exchange.transport_protection.inbound.use_ftr")

    @Bean
    fun inboundFtrExclusions() = EssMatchListGenerator("windows.microsoft.exchange.transport_protection.inbound.ftr_exclusions")

}
