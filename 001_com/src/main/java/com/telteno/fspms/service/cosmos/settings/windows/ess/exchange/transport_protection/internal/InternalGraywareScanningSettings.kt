package com.telteno.fspms.service.cosmos.settings.windows.ess.exchange.transport_protection.internal

import com.telteno.fspms.service.cosmos.generators.RawJsonGenerator
import com.telteno.fspms.service.cosmos.generators.StringGenerator
import com.telteno.fspms.service.cosmos.generators.custom.EssMatchListGenerator
import com.telteno.fspms.service.cosmos.generators.custom.EssNotificationGenerator
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

/**
 * Internal grayware scanning settings generators.
 *
 * These generators produces policy settings for general Grayware scanning settings inside folder
 * Transport Protection -> Internal -> GraywareScanningSettings.
 */
@Configuration
class InternalGraywareScanningSettings {
    /**
     * Grayware scanning.
     *
     * Example JSON subtree:
     * "GraywareScanningEnabled" : true
     *
     * **Possible values:** either true or false;
     */
    @Bean
    fun internalGraywareScanningEnabled() = RawJsonGenerator(
            "windows.microsoft.exchange.transport_protection.internal.grayware_scanning.enabled")
    /**
     * Action if grayware is detected.
     *
     * Example JSON subtree:
     * "ActionIfGraywareIsDetected": "Delete"
     *
     * **Possible values:**
     * **"Delete"**
     * **"DoNothing"**
     * **"QuarantineMessage"** - default
     */
    @Bean
    fun internalGraywareScanningAction() = StringGenerator(
            "windows.microsoft.exchange.transport_protection.internal.grayware_scanning.action")

    /**
     * Exclusion List.
     *
     * Example JSON subtree:
     * "ExclusionList": {
     *     "MatchList": []
     * }
     *
     * **Possible values:**
     * Entries of type senders or domains.
     * matchlist formed from the entries of type **senders, domains**
     */
    @Bean
    fun internalExcludedGraywareScanning() = EssMatchListGenerator(
            "windows.microsoft.exchange.transport_protection.internal.grayware_scanning.exclusion_list")

    /**
     * Quarantine Grayware Messages.
     *
     * Example JSON subtree:
     * "QuarantineGraywareMessages": false
     *
     * **Possible values:** either true or false;
     */
    @Bean
    fun internalGraywareScanningQuarantine() = RawJsonGenerator(
            "windows.microsoft.exchange.transport_protection.internal.grayware_scanning.quarantine")

    /**
     * Do not quarantine these types of messages.
     *
     * Example JSON subtree:
     * "DoNotQuarantine": {
     *     "MatchList": []
     * }
     *
     * **Possible values:**
     * Entries of type senders or domains can be added.
     * You can also add hash values of malicious files you don't want to quarantine.
     */
    @Bean
    fun internalGraywareScanningNotQuarantine() = EssMatchListGenerator(
            "windows.microsoft.exchange.transport_protection.internal.grayware_scanning.do_not_quarantine_these_grayware")

    /**
     * Notification To Sender.
     *
     * Example JSON subtree:
     * "HostExchangeNotificationToSender": {\n
     *             \"Subject\": \"Message Delivery Error (\u003c%\u003cSender\u003e%\u003e)\",\n\u003cbr /\u003e
     *             \"Body\": \"\u003c%\u003cpendingMessages\u003e%\u003e\u003cem\u003eMessage\u003c%\u003c pluralS\u003e%\u003e \u003c%\u003c isAre\u003e%\u003e
     * suspicious, either due to a spam content or a phishing mail.
     *  \u003cstrong\u003e\u003cem\u003eMessage\u003c%\u003c pluralS\u003e%\u003e that\u003c/em\u003e\u003c/strong\u003e\u003cstrong\u003e\u003cem\u003e
     * wassent by\u003c/em\u003e\u003c/strong\u003e\u003cstrong\u003e\u003cem\u003e \u003c%\u003cSender\u003e%\u003e\u003c/em\u003e\u003c/strong\u003e\u003cstrong\u003e\u003cem\u003e
     * to\u003c/em\u003e\u003c/strong\u003e\u003cstrong\u003e\u003cem\u003e \u003c%\u003cRecipients\u003e%\u003e\u003c/em\u003e\u003c/strong\u003e\u003cstrong\u003e\u003cem\u003e \u003c%\u003c isAre\u003e%\u003e
     * blocked, and\u003c/em\u003e\u003c/strong\u003e\u003cstrong\u003e\u003cem\u003e the\u003c%\u003c pluralS\u003e%\u003e \u003c%\u003c isAre\u003e%\u003e
     * offending attachment\u003c%\u003c pluralS\u003e%\u003e have been deleted from \u003c/em\u003e\u003c/strong\u003e\u003cstrong\u003e\u003cem\u003e
     * the following attachment\u003c%\u003c pluralS\u003e%\u003e:\u003c/em\u003e\u003c/strong\u003e\u003cem\u003e \u003cstrong\u003e
     *  \u003c%\u003cDeletedMessageType\u003e%\u003e\u003c/strong\u003e\u003c/em\u003e\",\n
     *             \"Description\": \"\",\n
     *             \"NotifySender\": false\n
     *         },
     *
     *
     * The settings below use %-tags, which is exactly the string body as it is available in JSON representation of policy tree.
     * Though, such format may not be used in settings web gui.
     * It is a raw string literal.
     *
     * The following %-tags are available for Notification To Sender:
     *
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
     *
     * - %pendingMessages% Return Message if one pending message. Returns Messages if more than one pending message.
     *
     * - %pluralS% Return nothing if one pending message. Returns s if more than one pending message.
     *
     * - %isAre% Returns is if one pending message. Returns are if more than one pending message.
     *
     * Internal Archive Procession Variable:
     * - %DeletedMessageType%
     */
    @Bean
    fun internalGraywareScanningNotificationToSender() = EssNotificationGenerator(
            "windows.microsoft.exchange.transport_protection.internal.grayware_scanning.notification_to_sender",
            *arrayOf(
                    "windows.microsoft.exchange.transport_protection.internal.grayware_scanning.notification_to_sender.body",
                    "windows.microsoft.exchange.transport_protection.internal.grayware_scanning.notification_to_sender.subject",
                    "windows.microsoft.exchange.transport_protection.internal.grayware_scanning.notification_to_sender.description"
            )
    )

    /**
     *
     * Notification To Recipient.
     *
     * Example JSON subtree:
     * "HostExchangeNotificationToRecipient": {
     *             \"Subject\": \"Message Delivery Error\",\n
     *             \"Body\": \"\u003c%\u003cpendingMessages\u003e%\u003e\u003cstrong\u003e\u003cem\u003eThe following offending
     * attachment\u003c%\u003c pluralS\u003e%\u003e have been deleted from\u003c/em\u003e\u003c/strong\u003e\u003cem\u003e
     * \u003cstrong\u003e\u003cstrong\u003eMessage\u003c%\u003c pluralS\u003e%\u003e\u003c/strong\u003e\u003c/strong\u003e
     * that\u003c/em\u003e\u003cstrong\u003e wassent by\u003c/strong\u003e\u003cstrong\u003e \u003c%\u003cSender\u003e%\u003e
     * \u003c/strong\u003e\u003cstrong\u003eto\u003c/strong\u003e\u003cstrong\u003e \u003c%\u003cRecipients\u003e%\u003e
     * \u003c/strong\u003e\u003cstrong\u003e \u003c%\u003c isAre\u003e%\u003erecognized\u003c/strong\u003e
     * \u003cstrong\u003eas suspiciousdue to spamcontent or a phishing mail\u003c/strong\u003e
     *\u003cem\u003e:\u003cstrong\u003e\u003cstrong\u003e \u003c%\u003cDeletedMessageType\u003e%\u003e
     * \u003c/strong\u003e\u003c/strong\u003e\u003c%\u003c pluralS\u003e%\u003e\u003c/em\u003e\r\n\u003cstrong\u003eThese
     * messages \u003c%\u003c isAre\u003e%\u003enot reported to the sender\u003c/strong\u003e\",\n
     *             \"Description\": \"\u003cAt_end\u003e\",\n
     *             \"NotifyRecipient\": false\n
     *         },
     *
     *
     * The settings below use %-tags, which is exactly the string body as it is available in JSON representation of policy tree.
     * Though, such format may not be used in settings web gui.
     * It is a raw string literal.
     *
     * The following %-tags are available for Notification To Recipient:
     *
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
     * Plural variables:
     *
     * - %pendingMessages% Return Message if one pending message. Returns Messages if more than one pending message.
     *
     * - %pluralS% Return nothing if one pending message. Returns s if more than one pending message.
     *
     * - %isAre% Returns is if one pending message. Returns are if more than one pending message.
     *
     * Internal Archive Procession Variable:
     * - %DeletedMessageType%
     */
    @Bean
    fun internalGraywareScanningNotificationToRecipient() = EssNotificationGenerator(
            "windows.microsoft.exchange.transport_protection.internal.grayware_scanning.notification_to_recipient",
            *arrayOf(
                    "windows.microsoft.exchange.transport_protection.internal.grayware_scanning.notification_to_recipient.body",
                    "windows.microsoft.exchange.transport_protection.internal.grayware_scanning.notification_to_recipient.subject",
                    "windows.microsoft.exchange.transport_protection.internal.grayware_scanning.notification_to_recipient.description"
            )
    )

    /**
     * Do not notify on these types of messages.
     *
     * Example JSON subtree:
     * "DoNotNotify": {
     *     "MatchList": []
     * }
     *
     * **Possible values:**
     * Entries of type senders or domains can be added.
     * You can also add hash values of malicious files you don't want to quarantine.
     */
    @Bean
    fun internalNotNotifyOnTheseGrayware() = EssMatchListGenerator(
            "windows.microsoft.exchange.transport_protection.internal.grayware_scanning.do_not_notify_on_these_grayware")

    /**
     * Notify administrator.
     *
     * Example JSON subtree:
     * "NotifyAdmin": "Never"
     *
     * **Possible values:**
     * **"Never"**
     * **"IfAttachmentFilterIsApplied"**
     */
    @Bean
    fun internalGraywareScanningNotifyAdministrator() = StringGenerator(
            "windows.microsoft.exchange.transport_protection.internal.grayware_scanning.notify_administrator")
}
