/*
 * Registers singleton beans for outbound archive processing, each bound to a key under
 * windows.microsoft.exchange.transport_protection.outbound.archive_processing. Most settings come
 * in groups: an on/off key, included and excluded match lists, and limit or condition keys paired
 * with an action key. Spring builds each bean once at startup, with no shared state or required
 * order. This class also uses IntegerGenerator, for the nesting limit.
 */
package com.telteno.fspms.service.cosmos.settings.windows.ess.exchange.transport_protection.outbound

import com.telteno.fspms.service.cosmos.generators.IntegerGenerator
import com.telteno.fspms.service.cosmos.generators.RawJsonGenerator
import com.telteno.fspms.service.cosmos.generators.StringGenerator
import com.telteno.fspms.service.cosmos.generators.custom.EssMatchListGenerator
import com.telteno.fspms.service.cosmos.generators.custom.EssNotificationGenerator
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class OutboundArchiveProcessingSettings {

    /**
     * The bean name is the method name, so renaming the method changes the name other beans would
     * use with a qualifier.
     */
    @Bean
    fun outboundArchiveProcessingEnabled(): RawJsonGenerator {
        return RawJsonGenerator("windows.microsoft.exchange.transport_protection.outbound.archive_processing.enabled")
    }

    @Bean
    fun outboundIncludedForArchiveProcessing(): EssMatchListGenerator {
        return EssMatchListGenerator("windows.microsoft.exchange.transport_protection.outbound.archive_processing.included")
    }

    @Bean
    fun outboundExcludedForArchiveProcessing(): EssMatchListGenerator {
        return EssMatchListGenerator("windows.microsoft.exchange.transport_protection.outbound.archive_processing.excluded")
    }

    /**
     * max_nested_archives is this class's only IntegerGenerator key. Its action is read by the
     * next bean, from action_on_max_nested_archives.
     */
    @Bean
    fun outboundMaxNestedArchives(): IntegerGenerator {
        return IntegerGenerator("windows.microsoft.exchange.transport_protection.outbound.archive_processing.max_nested_archives")
    }

    @Bean
    fun outboundMaxNestedAction(): StringGenerator {
        return StringGenerator("windows.microsoft.exchange.transport_protection.outbound.archive_processing.action_on_max_nested_archives")
    }

    /**
     * Password-protected archives have their own action key, separate from the nesting and
     * disallowed-file actions.
     */
    @Bean
    fun outboundPasswordProtectedArchivesAction(): StringGenerator {
        return StringGenerator("windows.microsoft.exchange.transport_protection.outbound.archive_processing.action_on_password_protected_archives")
    }

    /**
     * These three beans form a group: the detect_disallowed_files_inside_archives key, the
     * disallowed_files match list and the action_on_archives_with_disallowed_files key.
     */
    @Bean
    fun outboundDetectDisallowedFilesInsideArchive(): RawJsonGenerator {
        return RawJsonGenerator("windows.microsoft.exchange.transport_protection.outbound.archive_processing.detect_disallowed_files_inside_archives")
    }

    @Bean
    fun outboundArchiveProcessingDisallowedFiles(): EssMatchListGenerator {
        return EssMatchListGenerator("windows.microsoft.exchange.transport_protection.outbound.archive_processing.disallowed_files")
    }

    /**
     * The method name spells ActionOr while the key says action_on. Name-based lookups must use
     * the method's spelling.
     */
    @Bean
    fun outboundActionOrArchivesWithDisallowedFiles(): StringGenerator {
        return StringGenerator("windows.microsoft.exchange.transport_protection.outbound.archive_processing.action_on_archives_with_disallowed_files")
    }

    /**
     * The quarantine key is a RawJsonGenerator, like the enabled and detect keys in this class.
     */
    @Bean
    fun outboundArchiveProcessingQuarantine(): RawJsonGenerator {
        return RawJsonGenerator("windows.microsoft.exchange.transport_protection.outbound.archive_processing.quarantine")
    }

    @Bean
    fun outboundArchiveProcessingNotifyAdministrator(): StringGenerator {
        return StringGenerator("windows.microsoft.exchange.transport_protection.outbound.archive_processing.notify_administrator")
    }

    /**
     * The child keys are listed subject, body, description. The sender bean below lists body,
     * subject, description.
     */
    @Bean
    fun outboundArchiveProcessingNotificationToRecipient(): EssNotificationGenerator {
        return EssNotificationGenerator(
            "windows.microsoft.exchange.transport_protection.outbound.archive_processing.notification_to_recipient",
            *arrayOf(
                "windows.microsoft.exchange.transport_protection.outbound.archive_processing.notification_to_recipient.subject",
                "windows.microsoft.exchange.transport_protection.outbound.archive_processing.notification_to_recipient.body",
                "windows.microsoft.exchange.transport_protection.outbound.archive_processing.notification_to_recipient.description"
            )
        )
    }

    /**
     * Each child key is the parent key notification_to_sender plus a .body, .subject or
     * .description suffix.
     */
    @Bean
    fun outboundArchiveProcessingNotificationToSender(): EssNotificationGenerator {
        return EssNotificationGenerator(
            "windows.microsoft.exchange.transport_protection.outbound.archive_processing.notification_to_sender",
            *arrayOf(
                "windows.microsoft.exchange.transport_protection.outbound.archive_processing.notification_to_sender.body",
                "windows.microsoft.exchange.transport_protection.outbound.archive_processing.notification_to_sender.subject",
                "windows.microsoft.exchange.transport_protection.outbound.archive_processing.notification_to_sender.description"
            )
        )
    }

    /**
     * The key ends in do_not_notify_on_these_archives and is a match list, like the included and
     * excluded keys.
     */
    @Bean
    fun outboundNotNotifyOnTheseArchives(): EssMatchListGenerator {
        return EssMatchListGenerator("windows.microsoft.exchange.transport_protection.outbound.archive_processing.do_not_notify_on_these_archives")
    }
}
