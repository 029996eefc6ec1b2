/*
 * Registers the inbound spam-control settings as Spring beans, each a generator for one key under
 * the inbound spam_control prefix. RawJsonGenerator serves the enable, X-header and
 * subject-modification switches, and IntegerGenerator the filtering level and maximum message
 * size. StringGenerator serves the replacement subject and the forward address, and
 * EssMatchListGenerator the four safe and blocked lists. The per-action table uses a
 * TableGenerator typed by SpamControlAction.
 */
package com.telteno.fspms.service.cosmos.settings.windows.ess.exchange.transport_protection.inbound

import com.telteno.fspms.api.ess.SpamControlAction
import com.telteno.fspms.service.cosmos.generators.IntegerGenerator
import com.telteno.fspms.service.cosmos.generators.RawJsonGenerator
import com.telteno.fspms.service.cosmos.generators.StringGenerator
import com.telteno.fspms.service.cosmos.generators.TableGenerator
import com.telteno.fspms.service.cosmos.generators.custom.EssMatchListGenerator

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class InboundSpamControlSettings {

    @Bean
    fun inboundSpamControlEnabled() = RawJsonGenerator(
            "windows.microsoft.exchange.transport_protection.inbound.spam_control.enabled"
    )

    @Bean
    fun inboundSpamFilteringLevel() = IntegerGenerator(
            "windows.microsoft.exchange.transport_protection.inbound.spam_control.spam_filtering_level"
    )

    @Bean
    fun inboundSpamXHeaderFlag() = RawJsonGenerator(
            "windows.microsoft.exchange.transport_protection.inbound.spam_control.add_xheader_flag"
    )

    @Bean
    fun inboundSpamXHeaderSummary() = RawJsonGenerator(
            "windows.microsoft.exchange.transport_protection.inbound.spam_control.add_xheader_summary"
    )

    /**
     * Whether to modify the subject and the subject text itself, in the next bean, are two keys
     * with different generator types: a RawJsonGenerator here and a StringGenerator there.
     */
    @Bean
    fun inboundModifySpamMessageSubject() = RawJsonGenerator(
            "windows.microsoft.exchange.transport_protection.inbound.spam_control.modify_spam_message_subject"
    )

    @Bean
    fun inboundSpamMessageSubject() = StringGenerator(
            "windows.microsoft.exchange.transport_protection.inbound.spam_control.spam_message_subject"
    )

    @Bean
    fun inboundSpamMessageForwardAddress() = StringGenerator(
            "windows.microsoft.exchange.transport_protection.inbound.spam_control.spam_message_forward_address"
    )

    /**
     * Safe and blocked lists are kept separately for senders and recipients, four keys in all,
     * each its own bean.
     */
    @Bean
    fun inboundSafeSenders() = EssMatchListGenerator(
            "windows.microsoft.exchange.transport_protection.inbound.spam_control.safe_senders"
    )

    @Bean
    fun inboundBlockedSenders() = EssMatchListGenerator(
            "windows.microsoft.exchange.transport_protection.inbound.spam_control.blocked_senders"
    )

    @Bean
    fun inboundSafeRecipients() = EssMatchListGenerator(
            "windows.microsoft.exchange.transport_protection.inbound.spam_control.safe_recipients"
    )

    @Bean
    fun inboundBlockedRecipients() = EssMatchListGenerator(
            "windows.microsoft.exchange.transport_protection.inbound.spam_control.blocked_recipients"
    )

    @Bean
    fun inboundSpamControlMaxMessageSize() = IntegerGenerator(
            "windows.microsoft.exchange.transport_protection.inbound.spam_control.max_message_size"
    )

    /**
     * The only TableGenerator in these inbound classes. Besides the key, it receives
     * SpamControlAction's Class object, the one type argument passed to any generator here.
     */
    @Bean
    fun inboundActionOnSpamMessages() = TableGenerator(
            "windows.microsoft.exchange.transport_protection.inbound.spam_control.actions_on_spam_messages",
            SpamControlAction::class.java
    )
}
