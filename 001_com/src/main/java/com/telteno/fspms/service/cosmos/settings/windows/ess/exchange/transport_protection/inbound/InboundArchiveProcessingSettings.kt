/*
 * Registers one Spring bean per inbound archive-processing setting, each a generator object built
 * from a single dotted key under the inbound archive_processing prefix. The generator class
 * differs by key. RawJsonGenerator is used for the enable, detect and quarantine switches, and
 * IntegerGenerator for the nested-archive limit. StringGenerator serves the action and
 * administrator keys, EssMatchListGenerator the included, excluded, disallowed and do-not-notify
 * lists, and EssNotificationGenerator the two notification keys. The beans share no state and have
 * no call order among themselves.
 */
package com.telteno.fspms.service.cosmos.settings.windows.ess.exchange.transport_protection.inbound

import com.telteno.fspms.service.cosmos.generators.IntegerGenerator
import com.telteno.fspms.service.cosmos.generators.RawJsonGenerator
import com.telteno.fspms.service.cosmos.generators.StringGenerator
import com.telteno.fspms.service.cosmos.generators.custom.EssMatchListGenerator
import com.telteno.fspms.service.cosmos.generators.custom.EssNotificationGenerator

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class InboundArchiveProcessingSettings {

    @Bean
    fun inboundArchiveProcessingEnabled() = RawJsonGenerator(
            "windows.microsoft.exchange.transport_protection.inbound.archive_processing.enabled"
    )

    @Bean
    fun inboundIncludedForArchiveProcessing() = EssMatchListGenerator(
            "windows.microsoft.exchange.transport_protection.inbound.archive_processing.included"
    )

    @Bean
    fun inboundExcludedForArchiveProcessing() = EssMatchListGenerator(
            "windows.microsoft.exchange.transport_protection.inbound.archive_processing.excluded"
    )

    @Bean
    fun inboundMaxNestedArchives() = IntegerGenerator(
            "windows.microsoft.exchange.transport_protection.inbound.archive_processing.max_nested_archives"
    )

    @Bean
    fun inboundMaxNestedAction() = StringGenerator(
            "windows.microsoft.exchange.transport_protection.inbound.archive_processing.action_on_max_nested_archives"
    )

    @Bean
    fun inboundPasswordProtectedArchivesAction() = StringGenerator(
            "windows.microsoft.exchange.transport_protection.inbound.archive_processing.action_on_password_protected_archives"
    )

    /**
     * Detecting disallowed files, the list of those files and the action on archives that contain
     * them are three keys, each held by its own bean here and the next two.
     */
    @Bean
    fun inboundDetectDisallowedFilesInsideArchive() = RawJsonGenerator(
            "windows.microsoft.exchange.transport_protection.inbound.archive_processing.detect_disallowed_files_inside_archives"
    )

    @Bean
    fun inboundArchiveProcessingDisallowedFiles() = EssMatchListGenerator(
            "windows.microsoft.exchange.transport_protection.inbound.archive_processing.disallowed_files"
    )

    @Bean
    fun inboundActionOrArchivesWithDisallowedFiles() = StringGenerator(
            "windows.microsoft.exchange.transport_protection.inbound.archive_processing.action_on_archives_with_disallowed_files"
    )

    @Bean
    fun inboundArchiveProcessingQuarantine() = RawJsonGenerator(
            "windows.microsoft.exchange.transport_protection.inbound.archive_processing.quarantine"
    )

    @Bean
    fun inboundArchiveProcessingNotifyAdministrator() = StringGenerator(
            "windows.microsoft.exchange.transport_protection.inbound.archive_processing.notify_administrator"
    )

    /**
     * The spread operator unpacks the array into the generator's vararg parameter, so it receives
     * the parent key first and then the subject, body and description sub-keys in the order
     * written.
     */
    @Bean
    fun inboundArchiveProcessingNotificationToRecipient() = EssNotificationGenerator(
            "windows.microsoft.exchange.transport_protection.inbound.archive_processing.notification_to_recipient",
            *arrayOf(
                    "windows.microsoft.exchange.transport_protection.inbound.archive_processing.notification_to_recipient.subject",
                    "windows.microsoft.exchange.transport_protection.inbound.archive_processing.notification_to_recipient.body",
                    "windows.microsoft.exchange.transport_protection.inbound.archive_processing.notification_to_recipient.description"
            )
    )

    /**
     * Same shape as the recipient bean above, but the sub-keys are listed body, subject,
     * description rather than subject, body, description.
     */
    @Bean
    fun inboundArchiveProcessingNotificationToSender() = EssNotificationGenerator(
            "windows.microsoft.exchange.transport_protection.inbound.archive_processing.notification_to_sender",
            *arrayOf(
                    "windows.microsoft.exchange.transport_protection.inbound.archive_processing.notification_to_sender.body",
                    "windows.microsoft.exchange.transport_protection.inbound.archive_processing.notification_to_sender.subject",
                    "windows.microsoft.exchange.transport_protection.inbound.archive_processing.notification_to_sender.description"
            )
    )

    @Bean
    fun inboundNotNotifyOnTheseArchives() = EssMatchListGenerator(
            "windows.microsoft.exchange.transport_protection.inbound.archive_processing.do_not_notify_on_these_archives"
    )
}
