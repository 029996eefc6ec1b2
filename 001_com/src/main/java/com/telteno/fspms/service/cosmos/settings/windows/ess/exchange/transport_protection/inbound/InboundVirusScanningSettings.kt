package com.telteno.fspms.service.cosmos.settings.windows.ess.exchange.transport_protection.inbound

import com.telteno.fspms.service.cosmos.generators.RawJsonGenerator
import com.telteno.fspms.service.cosmos.generators.StringGenerator
import com.telteno.fspms.service.cosmos.generators.custom.EssMatchListGenerator
import com.telteno.fspms.service.cosmos.generators.custom.EssNotificationGenerator
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

/**
 * Inbound virus scanning settings generators.
 *
 * These generators produces policy settings for general Virus Scanning settings inside folder
 * Transport Protection -> Inbound.
 */
@Configuration
class InboundVirusScanningSettings {
    /**
     * Virus scanning.
     *
     * Example JSON subtree:
     * "VirusScanningEnabled" : true
     *
     * **Possible values:** either true or false;
     */
    @Bean
    fun inboundVirusScanningEnabled() = RawJsonGenerator(
            "windows.microsoft.exchange.transport_protection.inbound.virus_scanning.enabled")

    /**
     * Included For Virus Scanning.
     *
     * Example JSON subtree:
     * "IncludedForVirusScanning": {
     *     "Matchlist": [ "__Default" ]
     * }
     *
     * **Possible values:**
     * matchlist formed from the entries of type **senders, recipients, domains.**
     */
    @Bean
    fun inboundIncludedVirusScanning() = EssMatchListGenerator(
            "windows.microsoft.exchange.transport_protection.inbound.virus_scanning.included")

    /**
     * Excluded For Virus Scanning.
     *
     * Example JSON subtree:
     * "ExcludedFromVirusScanning": {
     *     "Matchlist": [ ]
     * }
     *
     * **Possible values:**
     * matchlist formed from the entries of type **senders, recipients, domains.**
     */
    @Bean
    fun inboundExcludedVirusScanning() = EssMatchListGenerator(
            "windows.microsoft.exchange.transport_protection.inbound.virus_scanning.excluded")

    /**
     * Scan Exclusion List.
     *
     * Example JSON subtree:
     * "ScanExclusion": {
     *     "MalicousContent":true,
     *     "Matchlist": []
     * }
     *
     * **Possible values:**
     * matchlist formed from the entries of type **senders, recipients, domains.**
     * Empty list with entry **MaliciousContent** means scan exclusion for all malware.
     */
    @Bean
    fun inboundExclusionListVirusScanning() = EssMatchListGenerator(
            "windows.microsoft.exchange.transport_protection.inbound.virus_scanning.exclusion_list")

    /**
     * Attempt to disinfect repairable malware.
     *
     * Example JSON subtree:
     * "AttemptToDisinfectRepairableMalware" : true
     *
     * **Possible values:** either true or false;
     */
    @Bean
    fun inboundVirusScanningAttemptToDisinfect() = RawJsonGenerator(
            "windows.microsoft.exchange.transport_protection.inbound.virus_scanning.attempt_to_disinfect")

    /**
     * Action if Unrepairable malware is detected.
     *
     * Example JSON subtree:
     * "ActionIfUnrepairableMalwareIsDetected": "Delete"
     *
     * **Possible values:**
     * **"Delete"**
     * **"DoNothing"**
     * **"QuarantineMessage"** - default
     */
    @Bean
    fun inboundVirusScanningAction() = StringGenerator(
            "windows.microsoft.exchange.transport_protection.inbound.virus_scanning.action")

    /**
     * Quarantine Infected Messages.
     *
     * Example JSON subtree:
     * "QuarantineInfectedMessages": false
     *
     * **Possible values:** either true or false;
     */
    @Bean
    fun inboundVirusScanningQuarantine() = RawJsonGenerator(
            "windows.microsoft.exchange.transport_protection.inbound.virus_scanning.quarantine")

    /**
     * Do not quarantine these infections.
     *
     * Example JSON subtree:
     * "DoNotQuarantine": {
     *     "Matchlist": []
     * }
     *
     * **Possible values:** Empty
     * Entries of type **senders, recipients, domains, malware.**
     */
    @Bean
    fun inboundVirusScanningNotQuarantine() = EssMatchListGenerator(
            "windows.microsoft.exchange.transport_protection.inbound.virus_scanning.do_not_quarantine_these_infections")

    /**
     * Notification To Sender.
     *
     * },
     *  "HostExchangeNotificationToSender": {
     *     "Body": "\u003c%\u003cpendingMessages\u003e%\u003e\u003cem\u003e Message\u003c%\u003c pluralS\u003e%\u003e\u003cem\u003e that was sent from\u003c/em\u003e \u003cem\u003e \u003cstrong\u003e\u003c%\u003cSender\u003e%\u003e\u003c/strong\u003e\u003c/em\u003e\u003cem\u003e to\u003c/em\u003e\u003cem\u003e \u003cstrong\u003e\u003c%\u003cRecipients\u003e%\u003e\u003c/strong\u003e\u003c/em\u003e\u003cem\u003e},
     *                     has not been delivered, because a virus in your\u003c/em\u003e \u003cem\u003e{\u003cstrong\u003e\u003c%\u003cAttachments\u003e%\u003e\u003c/strong\u003e\u003c/em\u003e\u003cem\u003e} attachment was detected.\u003c/em\u003e\n";
     *     "Description": "\u003cAt_end\u003e",
     *     "Subject": "Virus Alert - Message not delivered (\u003c%\u003cSender\u003e%\u003e)"
     * }
     *
     * The settings below use %-tags, which is exactly the string body as it is available in JSON representation of policy tree.
     * Though, such format may not be used in settings web gui. It is a raw string literal.
     *
     * The following %-tags are available for Notification To Sender:
     * Sender variables:
     * - %Sender-Name%
     * - %Sender-Username%
     * - %Sender-Domain%
     * - %Sender-Email%
     * - %Sender-Firstname%
     * - %Sender-Lastname%
     *
     * Recipient variables:
     * - %Recipients-Name%
     * - %Recipients-Username%
     * - %Recipients-Domain%
     * - %Recipients-Email%
     * - %Recipients-Firstname%
     * - %Recipients-Lastname%
     *
     * Plural variables:
     * - %pendingMessages% Return Message if one pending message. Returns Messages if more than one pending message.
     * - %pluralS% Return nothing if one pending message. Returns s if more than one pending message.
     * - %isAre% Returns is if one pending message. Returns are if more than one pending message.
     */
    @Bean
    fun inboundVirusScanningNotificationToSender() = EssNotificationGenerator(
            "windows.microsoft.exchange.transport_protection.inbound.virus_scanning.notification_to_sender",
            *arrayOf(
                    "windows.microsoft.exchange.transport_protection.inbound.virus_scanning.notification_to_sender.body",
                    "windows.microsoft.exchange.transport_protection.inbound.virus_scanning.notification_to_sender.subject",
                    "windows.microsoft.exchange.transport_protection.inbound.virus_scanning.notification_to_sender.description"
            )
    )

    /**
     * Notification To Recipient.
     *
     * "HostExchangeNotificationToRecipient": {
     *  "Body": "\u003c%\u003cpendingMessages\u003e%\u003e\u003cem\u003e Message\u003c%\u003c pluralS\u003e%\u003e\u003cem\u003e that was sent from\u003c/em\u003e \u003cem\u003e \u003cstrong\u003e\u003c%\u003cSender\u003e%\u003e\u003c/strong\u003e\u003c/em\u003e \u003cem\u003e to\u003c/em\u003e\u003cem\u003e \u003cstrong\u003e\u003c%\u003cRecipients\u003e%\u003e\u003c/strong\u003e\u003c/em\u003e,\u003c/em\u003e \u003cem\u003ehas not been delivered, because a virus in你的\u003c/em\u003e \u003cem\u003e{\u003cstrong\u003e\u003c%\u003cAttachments\u003e%\u003e\u003c/strong\u003e\u003c/em\u003e\u003cem\u003e}attachment was detected.\u003c/em\u003e\u0026#xa;",
     *  "Description": "\u003cAt_end\u003e",
     *  "Subject": "Virus found in your邮件(\u003c%\u003cSender\u003e%\u003e)"
     *  }
     *
     * The settings below use %-tags, which is exactly the string body as it is available in JSON representation of policy tree.
     * Though, such format may not be used in settings web gui. It is a raw string literal.
     *
     * The following %-tags are available for Notification To Recipient:
     * Sender variables:
     * - %Sender-Name%
     * - %Sender-Username%
     * - %Sender-Domain%
     * - %Sender-Email%
     * - %Sender-Firstname%
     * - %Sender-Lastname%
     *
     * Recipient variables:
     * - %Recipients-Name%
     * - %Recipients-Username%
     * - %Recipients-Domain%
     * - %Recipients-Email%
     * - %Recipients-Firstname%
     * - %Recipients-Lastname%
     *
     * Plural variables:
     * - %pendingMessages% Return Message if one pending message. Returns Messages if more than one pending message.
     * - %pluralS% Return nothing if one pending message. Returns s if more than one pending message.
     * - %isAre% Returns is if one pending message. Returns are if more than one pending message.
     */
    @Bean
    fun inboundVirusScanningNotificationToRecipient() = EssNotificationGenerator(
            "windows.microsoft.exchange.transport_protection.inbound.virus_scanning.notification_to_recipient",
            *arrayOf(
                    "windows.microsoft.exchange.transport_protection.inbound.virus_scanning.notification_to_recipient.body",
                    "windows.microsoft.exchange.transport_protection.inbound.virus_scanning.notification_to_recipient.subject",
                    "windows.microsoft.exchange.transport_protection.inbound.virus_scanning.notification_to_recipient.description"
            )
    )

    /**
     * Do not notify on these infections.
     *
     * Example JSON subtree:
     * "DoNotNotify": {
     *     "Matchlist": []
     * }
     *
     * **Possible values:** Empty
     * Entries of type **senders, recipients, domains, malware.**
     */
    @Bean
    fun inboundNotNotifyOnTheseInfection() = EssMatchListGenerator(
            "windows.microsoft.exchange.transport_protection.inbound.virus_scanning.do_not_notify_on_these_infections")

    /**
     * Notify administrator.
     *
     * Example JSON subtree:
     * "NotifyAdmin": "Never"
     *
     * **Possible values:**
     * **"Never"**
     * **"IfMalwareIsDetected"**
     * **"IfUnrepairableMalwareIsDetected"**
     */
    @Bean
    fun inboundVirusScanningNotifyAdministrator() = StringGenerator(
            "windows.microsoft.exchange.transport_protection.inbound.virus_scanning.notify_administrator")
}
