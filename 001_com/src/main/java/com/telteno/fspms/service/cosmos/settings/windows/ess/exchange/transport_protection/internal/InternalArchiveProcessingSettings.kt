package com.telteno.fspms.service.cosmos.settings.windows.ess.exchange.transport_protection.internal

import com.telteno.fspms.service.cosmos.generators.IntegerGenerator
import com.telteno.fspms.service.cosmos.generators.RawJsonGenerator
import com.telteno.fspms.service.cosmos.generators.StringGenerator
import com.telteno.fspms.service.cosmos.generators.custom.EssMatchListGenerator
import com.telteno.fspms.service.cosmos.generators.custom.EssNotificationGenerator
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

/**
 * Internal archive processing settings generators.
 *
 * These generators produces policy settings for general ArchiveProcessing settings inside folder
 * Transport Protection -> Internal.
 */
@Configuration
class InternalArchiveProcessingSettings {
    /**
     * Archive processing.
     *
     * Example JSON subtree:
     * "ArchiveProcessingEnabled" : true
     *
     * **Possible values:** either true or false;
     */
    @Bean
    fun internalArchiveProcessingEnabled() = RawJsonGenerator(
            "windows.microsoft.exchange.transport_protection.internal.archive_processing.enabled")

    /**
     * Included For Archive Processing.
     *
     * Example JSON subtree:
     * "IncludedForArchiveProcessing": {
     *     "Matchlist": [ "__Default" ]
     * }
     *
     * **Possible values:**
     * matchlist formed from the entries of type **senders, recipients, domains.**
     */
    @Bean
    fun internalIncludedForArchiveProcessing() = EssMatchListGenerator(
            "windows.microsoft.exchange.transport_protection.internal.archive_processing.included")

    /**
     * Excluded For Archive Processing.
     *
     * Example JSON subtree:
     * "ExcludedFromArchiveProcessing": {
     *     "Matchlist": [ ]
     * }
     *
     * **Possible values:**
     * matchlist formed from the entries of type **senders, recipients, domains.**
     */
    @Bean
    fun internalExcludedForArchiveProcessing() = EssMatchListGenerator(
            "windows.microsoft.exchange.transport_protection.internal.archive_processing.excluded")

    /**
     * Maximum nested levels allowed when scanning archives.
     *
     * Example JSON subtree:
     * "MaximumNestedLevelsAllowedWhenScanningArchives" : 3
     *
     * **Possible values:** integer;
     */
    @Bean
    fun internalMaxNestedArchives() = IntegerGenerator(
            "windows.microsoft.exchange.transport_protection.internal.archive_processing.max_nested_archives")

    /**
     * On should nested archive level exceed maximum nested levels.
     *
     * Example JSON subtree:
     * "OnShouldNestedArchiveLevelExceedMaximumNestedLevels": "Don't Exclude"
     *
     * **Possible values:**
     * **"Exclude"**
     * **"Don't Exclude"**
     */
    @Bean
    fun internalMaxNestedAction() = StringGenerator(
            "windows.microsoft.exchange.transport_protection.internal.archive_processing.action_on_max_nested_archives")

    /**
     * Action on password protected archives.
     *
     * Example JSON subtree:
     * "ActionOnPasswordProtectedArchives": "Don't Exclude"
     *
     * **Possible values:**
     * **"Exclude"**
     * **"Don't Exclude"**
     */
    @Bean
    fun internalPasswordProtectedArchivesAction() = StringGenerator(
            "windows.microsoft.exchange.transport_protection.internal.archive_processing.action_on_password_protected_archives")

    /**
     * Detect Disallowed Files Inside Archive.
     *
     * Example JSON subtree:
     * "DetectDisallowedFilesInsideArchive": false
     *
     * **Possible values:** either true or false;
     */
    @Bean
    fun internalDetectDisallowedFilesInsideArchive() = RawJsonGenerator(
            "windows.microsoft.exchange.transport_protection.internal.archive_processing.detect_disallowed_files_inside_archives")

    /**
     * Disallowed Files Inside Archive.
     *
     * Example JSON subtree:
     * "DisallowedFilesInsideArchive": { }
     *
     * **Possible values:** HashMap of attachment and allow/stop value
     */
    @Bean
    fun internalArchiveProcessingDisallowedFiles() = EssMatchListGenerator(
            "windows.microsoft.exchange.transport_protection.internal.archive_processing.disallowed_files")

    /**
     * Action if archives with Disallowed Files.
     *
     * Example JSON subtree:
     * "ActionIfArchivesWithDisallowedFiles": "Remove Attachment"
     *
     * **Possible values:**
     * **"Remove Attachment"**
     * **"Quarantine"**
     */
    @Bean
    fun internalActionOrArchivesWithDisallowedFiles() = StringGenerator(
            "windows.microsoft.exchange.transport_protection.internal.archive_processing.action_on_archives_with_disallowed_files")

    /**
     * Quarantine archives.
     *
     * Example JSON subtree:
     * "QuarantineArchives": false
     *
     * **Possible values:** either true or false;
     */
    @Bean
    fun internalArchiveProcessingQuarantine() = RawJsonGenerator(
            "windows.microsoft.exchange.transport_protection.internal.archive_processing.quarantine")

    /**
     * Notify administrator.
     *
     * Example JSON subtree:
     * "NotifyAdmin": "Never"
     *
     * **Possible values:**
     * **"Never"**
     * **"OnMaxNestedLevels"**
     * **"AttachmentIsPasswordProtected"**
     * **"WithDisallowedAttachments"**
     * **"Always"**
     */
    @Bean
    fun internalArchiveProcessingNotifyAdministrator() = StringGenerator(
            "windows.microsoft.exchange.transport_protection.internal.archive_processing.notify_administrator")

    /**
     * Notification To Recipient.
     *
     * Example JSON subtree:
     * },\n \"HostExchangeNotificationToRecipient\": {\n
     *                 \"Subject\": \"Message Delivery Error (\u003c%\u003cSender\u003e%\u003e)\",\n
     *                 \"Body\": \"\u003c%\u003cpendingMessages\u003e%\u003e\u003cem\u003eMessage\u003c%\u003c pluralS\u003e%\u003e \u003c%\u003c isAre\u003e%\u003e password protected or contain nested \u003c%\u003c pluralS\u003e%\u003earchives, which cannot be\u003c%\u003c isAre\u003e%\u003escanned.
     *                  \u003c/em\u003e\u003cstrong\u003e Message\u003c%\u003c pluralS\u003e%\u003e \u003c%\u003c isAre\u003e%\u003e that\u003c/strong\u003e \u003cstrong\u003ewas sent by\u003c/strong\u003e\u003cstrong\u003e \u003c%\u003cSender\u003e%\u003e\u003c/strong\u003e\u003cstrong\u003e to\u003c/strong\u003e\u003cstrong\u003e \u003c%\u003cRecipients\u003e%\u003e\u003c/strong\u003e\u003cstrong\u003e \u003c%\u003c isAre\u003e%\u003eblocked,and\u003c/strong\u003e \u003cstrong\u003ethe\u003c%\u003c pluralS\u003e%\u003e \u003c%\u003c isAre\u003e%\u003earchive\u003c%\u003c pluralS\u003e%\u003e have been deleted from the following attachment\u003c%\u003c pluralS\u003e%\u003e:\u003c/strong\u003e\u003cem\u003e
     *                  \u003cstrong\u003e \u003c%\u003cDeletedMessageType\u003e%\u003e\u003c/strong\u003e\u003c/em\u003e\",\n
     *                 \"Description\": \"\u003cAt_end\u003e\",\n
     *                 \"NotifyRecipient\": false\n
     * },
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
    fun internalArchiveProcessingNotificationToRecipient() = EssNotificationGenerator(
            "windows.microsoft.exchange.transport_protection.internal.archive_processing.notification_to_recipient",
            *arrayOf(
                    "windows.microsoft.exchange.transport_protection.internal.archive_processing.notification_to_recipient.subject",
                    "windows.microsoft.exchange.transport_protection.internal.archive_processing.notification_to_recipient.body",
                    "windows.microsoft.exchange.transport_protection.internal.archive_processing.notification_to_recipient.description"
            )
    )


    /**
     * Notification To Sender.
     *
     * Example JSON subtree:
     * "HostExchangeNotificationToSender": {\n
     *             \"Subject\": \"Message Delivery Error (\u003c%\u003cSender\u003e%\u003e)\",\n
     *             \"Body\": \"\u003c%\u003cpendingMessages\u003e%\u003e\u003cem\u003eMessage\u003c%\u003c pluralS\u003e%\u003ethat\u003c/em\u003e \u003cem\u003ewas sent from\u003c/em\u003e \u003cem\u003e \u003cstrong\u003e\u003c%\u003cSender\u003e%\u003e\u003c/strong\u003e\u003c/em\u003e\u003cem\u003e to\u003c/em\u003e \u003cem\u003e \u003cstrong\u003e\u003c%\u003cRecipients\u003e%\u003e\u003c/strong\u003e\u003c/em\u003e \u003cem\u003e \u003cstrong\u003e\u003c%\u003c isAre\u003e%\u003ehaving\u003c/strong\u003e \u003cstrong\u003epassword-protected attachment\u003c%\u003c pluralS\u003e%\u003ecan not be scanned for viruses.
     *             \u003c/strong\u003e\u003cstrong\u003eThey will be deleted\u003c/strong\u003e\u003cstrong\u003e.\u003c/strong\u003e\u003c/em\u003e\",\n
     *             \"Description\": \"\u003cAt_end\u003e\",\n
     *             \"NotifySender\": false\n
     * },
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
     * Internal Archive Procession Variable:
     * - %DeletedMessageType%
     */
    @Bean
    fun internalArchiveProcessingNotificationToSender() = EssNotificationGenerator(
            "windows.microsoft.exchange.transport_protection.internal.archive_processing.notification_to_sender",
            *arrayOf(
                    "windows.microsoft.exchange.transport_protection.internal.archive_processing.notification_to_sender.body",
                    "windows.microsoft.exchange.transport_protection.internal.archive_processing.notification_to_sender.subject",
                    "windows.microsoft.exchange.transport_protection.internal.archive_processing.notification_to_sender.description"
            )
    )

    /**
     * Do not notify on these archives.
     *
     * Example JSON subtree:
     * "DoNotNotify": {
     *     "Matchlist": []
     * }
     *
     * **Possible values:** empty
     * Entries of type **senders, recipients, domains.**
     */
    @Bean
    fun internalNotNotifyOnTheseArchives() = EssMatchListGenerator(
            "windows.microsoft.exchange.transport_protection.internal.archive_processing.do_not_notify_on_these_archives")
}
