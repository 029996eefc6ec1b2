/*
 * Registers singleton beans for outbound settings that belong to no single feature: trusted
 * senders and recipients, disclaimer, malformed and nested mail handling, problem-message handling
 * and ftr. Every key sits directly under windows.microsoft.exchange.transport_protection.outbound,
 * except the two disclaimer keys under disclaimer. Spring builds each bean once at startup, with
 * no shared state or call order.
 */
package com.telteno.fspms.service.cosmos.settings.windows.ess.exchange.transport_protection.outbound

import com.telteno.fspms.service.cosmos.generators.IntegerGenerator
import com.telteno.fspms.service.cosmos.generators.RawJsonGenerator
import com.telteno.fspms.service.cosmos.generators.StringGenerator
import com.telteno.fspms.service.cosmos.generators.custom.EssMatchListGenerator
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class OutboundGeneralSettings {
    /**
     * Trusted senders and trusted recipients are two separate match-list keys, each with its own
     * bean.
     */
    @Bean
    fun outboundTrustedSenders(): EssMatchListGenerator {
        return EssMatchListGenerator("windows.microsoft.exchange.transport_protection.outbound.trusted_senders")
    }

    @Bean
    fun outboundTrustedRecipients(): EssMatchListGenerator {
        return EssMatchListGenerator("windows.microsoft.exchange.transport_protection.outbound.trusted_recipients")
    }

    /**
     * The disclaimer is split into an enabled key and a text key, typed RawJsonGenerator and
     * StringGenerator.
     */
    @Bean
    fun outboundDisclaimerEnabled(): RawJsonGenerator {
        return RawJsonGenerator("windows.microsoft.exchange.transport_protection.outbound.disclaimer.enabled")
    }

    @Bean
    fun outboundDisclaimerText(): StringGenerator {
        return StringGenerator("windows.microsoft.exchange.transport_protection.outbound.disclaimer.text")
    }

    @Bean
    fun outboundActionOnMalformedMails(): StringGenerator {
        return StringGenerator("windows.microsoft.exchange.transport_protection.outbound.action_on_malformed_mails")
    }

    /**
     * max_nested_messages is an IntegerGenerator. Its action is read from
     * action_on_max_nested_messages by the next bean.
     */
    @Bean
    fun outboundMaxNestedMessages(): IntegerGenerator {
        return IntegerGenerator("windows.microsoft.exchange.transport_protection.outbound.max_nested_messages")
    }

    @Bean
    fun outboundActionOnMaxNestedMessages(): StringGenerator {
        return StringGenerator("windows.microsoft.exchange.transport_protection.outbound.action_on_max_nested_messages")
    }

    /**
     * This quarantine key and the next admin-notification key both cover what the key names call
     * problematic messages.
     */
    @Bean
    fun outboundQuarantineProblematicMessages(): RawJsonGenerator {
        return RawJsonGenerator("windows.microsoft.exchange.transport_protection.outbound.quarantine_problematic_messages")
    }

    @Bean
    fun outboundAdminNotificationOnProblematicMessages(): StringGenerator {
        return StringGenerator("windows.microsoft.exchange.transport_protection.outbound.admin_notification_on_problematic_messages")
    }

    /**
     * use_ftr is a RawJsonGenerator, and its exclusions come from the ftr_exclusions match list in
     * the next bean.
     */
    @Bean
    fun outboundUseFtr(): RawJsonGenerator {
        return RawJsonGenerator("windows.microsoft.exchange.transport_protection.outbound.use_ftr")
    }

    @Bean
    fun outboundFtrExclusions(): EssMatchListGenerator {
        return EssMatchListGenerator("windows.microsoft.exchange.transport_protection.outbound.ftr_exclusions")
    }
}
