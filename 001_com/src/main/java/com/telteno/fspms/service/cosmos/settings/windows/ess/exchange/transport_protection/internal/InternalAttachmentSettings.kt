package com.telteno.fspms.service.cosmos.settings.windows.ess.exchange.transport_protection.internal

import com.telteno.fspms.service.cosmos.generators.RawJsonGenerator
import com.telteno.fspms.service.cosmos.generators.StringGenerator
import com.telteno.fspms.service.cosmos.generators.custom.EssMatchListGenerator
import com.telteno.fspms.service.cosmos.generators.custom.EssNotificationGenerator
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

/**
 * Internal attachment processing settings generators.
 *
 * These generators produces policy settings for general Internal attachment processing settings inside folder
 * Transport Protection -> Internal.
 */
@Configuration
class InternalAttachmentSettings {
    /**
     * Attachment filtering.
     *
     * Example JSON subtree:
     * "AttachmentFilteringEnabled" : true
     *
     * **Possible values:** either true or false;
     */
    @Bean
    fun internalAttachmentFilteringEnabled() = RawJsonGenerator(
            "windows.microsoft.exchange.transport_protection.internal.attachment_filtering.enabled")

    /**
     * Included Attachment Filtering.
     *
     * Example JSON subtree:
     * "IncludedForAttachmentFiltering": {
     *     "Matchlist": [ "__Default" ]
     * }
     *
     * **Possible values:**
     * matchlist formed from the entries of type **senders, recipients, domains.**
     */
    @Bean
    fun internalIncludedAttachments() = EssMatchListGenerator(
            "windows.microsoft.exchange.transport_protection.internal.attachment_filtering.included")

    /**
     * Excluded Attachment Filtering.
     *
     * Example JSON subtree:
     * "ExcludedFromAttachmentFiltering": {
     *     "Matchlist": [ ]
     * }
     *
     * **Possible values:**
     * matchlist formed from the entries of type **senders, recipients, domains.**
     */
    @Bean
    fun internalExcludedAttachments() = EssMatchListGenerator(
            "windows.microsoft.exchange.transport_protection.internal.attachment_filtering.excluded")

    /**
     * Action if Attachment is detected.
     *
     * Example JSON subtree:
     * "AttachmentFilterAction": "Delete"
     *
     * **Possible values:**
     * **"Delete"**
     * **"DoNothing"**
     * **"QuarantineMessage"** - default
     */
    @Bean
    fun internalAttachmentAction() = StringGenerator(
            "windows.microsoft.exchange.transport_protection.internal.attachment_filtering.action")

    /**
     * Quarantine Infected Messages.
     *
     * Example JSON subtree:
     * "QuarantineFilteredAttachments": false
     *
     * **Possible values:** either true or false;
     */
    @Bean
    fun internalAttachmentQuarantine() = RawJsonGenerator(
            "windows.microsoft.exchange.transport_protection.internal.attachment_filtering.quarantine")

    /**
     * Do not quarantine these message attachments.
     *
     * Example JSON subtree:
     * "DontQuarantineAttachments": {
     *     "Matchlist": []
     * }
     *
     * **Possible values:** Empty
     * Entries of type **senders, recipients, domains, attachments.**
     * Hash values of executables that you do not want to quarantine.
     */
    @Bean
    fun internalAttachmentNotQuarantine() = EssMatchListGenerator(
            "windows.microsoft.exchange.transport_protection.internal.attachment_filtering.do_not_quarantine_these_attachments")

    /**
     * Notification To Sender.
     *
     * Example JSON subtree:
     * "HostExchangeNotificationToSender": {\n
     *             \"Subject\": \"Message Delivery Error (\u003c%\u003cSender\u003e%\u003e)\",\n
     *             \"Body\": \"\u003c%\u003cpendingMessages\u003e%\u003e\u003cem\u003eMessage\u003c%\u003c pluralS\u003e%\u003ethat\u003c/em\u003e\u003cem\u003ewas sent from\u003c/em\u003e \u003cem\u003e \u003cstrong\u003e\u003c%\u003cSender\u003e%\u003e\u003c/strong\u003e\u003c/em\u003e \u003cem\u003e to\u003c/em\u003e\u003cem\u003e \u003cstrong\u003e\u003c%\u003cRecipients\u003e%\u003e\u003c/strong\u003e,\u003c/em\u003e \u003cem\u003ehas not been delivered because a blocked attachment was detected in your\u003c/em\u003e \u003cem\u003e{\u003cstrong\u003e\u003c%\u003cDeletedMessageType\u003e%\u003e\u003c/strong\u003e}
     *             attachment\u003c%\u003c pluralS\u003e%\u003e.\u003c/em\u003e"
     *             \",\n
     *             \"Description\": \"\u003cAt_end\u003e\",\n
     *             \"NotifySender\": false
     *     },
     *
     * The settings below use %-tags, which is exactly the string body as it is available in JSON representation of policy tree.
     * Though, such format may not be used in settings web gui. It is a raw string literal.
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
     * Internal Attachment Filter Variables:
     *
     * - %DeletedMessageType%
     */
    @Bean
    fun internalAttachmentNotificationToSender() = EssNotificationGenerator(
            "windows.microsoft.exchange.transport_protection.internal.attachment_filtering.notification_to_sender",
            *arrayOf(
                    "windows.microsoft.exchange.transport_protection.internal.attachment_filtering.notification_to_sender.body",
                    "windows.microsoft.exchange.transport_protection.internal.attachment_filtering.notification_to_sender.subject",
                    "windows.microsoft.exchange.transport_protection.internal.attachment_filtering.notification_to_sender.description"
            )
    )

    /**
     * Notification To Recipient.
     *
     * HostExchangeNotificationToRecipient": {
     *             \"Subject\": \"Message Delivery Error (\u003c%\u003cSender\u003e%\u003e)\",\n
     *             \"Body\": \"\u003c%\u003cpendingMessages\u003e%\u003e\u003cem\u003eA blocked attachment that has been deleted was detected in the following\u003c/em\u003e\u003cem\u003e
     *             attachment\u003c%\u003c pluralS\u003e%\u003e\u003c/em\u003e",
     *             \"Description\": \"\u003cAt_end\u003e\",\n
     *             \"NotifyRecipient\": false
     *     },
     *                 ,
     *
     * The settings below use %-tags, which is exactly the string body as it is available in JSON representation of policy tree.
     * Though, such format may not be used in settings web gui. It is a raw string literal.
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
     *
     * Internal Attachment Filter Variables:
     *
     * - %DeletedMessageType%
     *
     * Plural variables:
     *
     * - %pendingMessages% Return Message if one pending message. Returns Messages if more than one pending message.
     *
     * - %pluralS% Return nothing if one pending message. Returns s if more than one pending message.
     *
     * - %isAre% Returns is if one pending message. Returns are if more than one pending message.
     */
    @Bean
    fun internalAttachmentNotificationToRecipient() = EssNotificationGenerator(
            "windows.microsoft.exchange.transport_protection.internal.attachment_filtering.notification_to_recipient",
            *arrayOf(
                    "windows.microsoft.exchange.transport_protection.internal.attachment_filtering.notification_to_recipient.body",
                    "windows.microsoft.exchange.transport_protection.internal.attachment_filtering.notification_to_recipient.subject",
                    "windows.microsoft.exchange.transport_protection.internal.attachment_filtering.notification_to_recipient.description"
            )
    )


    /**
     * Do not notify on these attachments.
     *
     * Example JSON subtree:
     * "DoNotNotify": {
     *     "Matchlist": []
     * }
     *
     * **Possible values:** empty
     * Entries of type **senders, recipients, domains, attachments.**
     */
    @Bean
    fun internalNotNotifyOnTheseAttachments() = EssMatchListGenerator(
            "windows.microsoft.exchange.transport_protection.internal.attachment_filtering.do_not_notify_on_these_attachments")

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
    fun internalAttachmentNotifyAdministrator() = StringGenerator(
            "windows.microsoft.exchange.transport_protection.internal.attachment_filtering.notify_administrator")
}
