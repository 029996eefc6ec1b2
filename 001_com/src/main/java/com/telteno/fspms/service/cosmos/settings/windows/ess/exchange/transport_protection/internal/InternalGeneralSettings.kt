package com.telteno.fspms.service.cosmos.settings.windows.ess.exchange.transport_protection.internal

import com.telteno.fspms.service.cosmos.generators.IntegerGenerator
import com.telteno.fspms.service.cosmos.generators.RawJsonGenerator
import com.telteno.fspms.service.cosmos.generators.StringGenerator
import com.telteno.fspms.service.cosmos.generators.custom.EssMatchListGenerator
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

/**
 * Internal general settings generators.
 *
 * These generators produces policy settings for general Internal settings inside folder
 * Transport Protection -> Internal.
 */
@Configuration
class InternalGeneralSettings {
    /**
     * Trusted Senders.
     *
     * Example JSON subtree:
     * "TrustedSenders": {
     *     "MatchList": [
     *         "__AntiSpamImportedTrustedSendersAndDomains"
     *     ]
     * }
     *
     * **Possible values:**
     * matchlist formed from the entries of type **senders, domains**
     */
    @Bean
    fun internalTrustedSenders() = EssMatchListGenerator(
            "windows.microsoft.exchange.transport_protection.internal.trusted_senders")

    /**
     * Trusted Recipients.
     *
     * Example JSON subtree:
     * "TrustedRecipients": {
     *     "MatchList": []
     * }
     *
     * **Possible values:**
     * matchlist formed from the entries of type **recipients, domains**
     */
    @Bean
    fun internalTrustedRecipients() = EssMatchListGenerator(
            "windows.microsoft.exchange.transport_protection.internal.trusted_recipients")

    /**
     * Maximum number of nested messages that are allowed while scanning.
     *
     * Example JSON subtree:
     * "MaximumNestedMessages" : 3
     *
     * **Possible values:** integer;
     */
    @Bean
    fun internalMaxNestedMessages() = IntegerGenerator(
            "windows.microsoft.exchange.transport_protection.internal.max_nested_messages")

    /**
     * Action on Maximum Nested Messages.
     *
     * Example JSON subtree:
     * "ActionOnMaxNestedMessages": "IncludedForTransportProtection"
     *
     * **Possible values:**
     * **"IncludedForTransportProtection"**
     * **"TreatAsClean"**
     * **"Delete"**
     */
    @Bean
    fun internalActionOnMaxNestedMessages() = StringGenerator(
            "windows.microsoft.exchange.transport_protection.internal.action_on_max_nested_messages")

    /**
     * Action On Malformed Mails.
     *
     * Example JSON subtree:
     * "ActionOnMalformedMails": "Quarantine"
     *
     * **Possible values:**
     * **"Quarantine"**
     * **"TreatAsClean"**
     * **"Delete"**
     */
    @Bean
    fun internalActionOnMalformedMails() = StringGenerator(
            "windows.microsoft.exchange.transport_protection.internal.action_on_malformed_mails")

    /**
     * Quarantine problematic messages.
     *
     * Example JSON subtree:
     * "QuarantineProblematicMessages": false
     *
     * **Possible values:** either true or false;
     */
    @Bean
    fun internalQuarantineProblematicMessages() = RawJsonGenerator(
            "windows.microsoft.exchange.transport_protection.internal.quarantine_problematic_messages")

    /**
     * Administrator notification for problematic messages.
     *
     * Example JSON subtree:
     * "NotifyAdministratorAboutProblematicMessages": "Never"
     *
     * **Possible values:**
     * **"Never"**
     * **"NestedMessagesExceedConfiguredLimit"**
     * **"IfInfectedMessagesAreMalformed"**
     * **"Always"**
     */
    @Bean
    fun internalAdminNotificationOnProblematicMessages() = StringGenerator(
            "windows.microsoft.exchange.transport_protection.internal.admin_notification_on_problematic_messages")

    /**
     * Use forced threat remediation.
     *
     * Example JSON subtree:
     * "UseForcedThreatRemediation": false
     *
     * **Possible values:** either true or false;
     */
    @Bean
    fun internalUseFtr() = RawJsonGenerator(
            "windows.microsoft.exchange.transport_protection.internal.use_ftr")

    /**
     * FTR Exclusions.
     *
     * Example JSON subtree:
     * "FTRExclusions": {
     *     "MatchList": []
     * }
     *
     * **Possible values:**
     * Entries of type senders or domains.
     * matchlist formed from the entries of type **senders, domains**
     */
    @Bean
    fun internalFtrExclusions() = EssMatchListGenerator(
            "windows.microsoft.exchange.transport_protection.internal.ftr_exclusions")
}
