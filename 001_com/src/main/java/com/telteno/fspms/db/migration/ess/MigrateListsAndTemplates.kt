/*
 * Runs three database migration steps in a fixed order through one shared JdbcOperations handle,
 * and holds the lookup tables they draw on. run gives the same JdbcOperations to a
 * message-template step, then an Exchange match-list step, then a SharePoint match-list step. Only
 * the Exchange step gets its table and a dotted key from here. The companion object keeps five
 * read-only string-to-string maps: three pair dotted numeric keys with dotted setting paths, and
 * two pair human-readable default names with snake_case identifiers. The class itself has no
 * fields, so all shared data lives in those companion maps, built once and read by every caller.
 */
package com.telteno.fspms.db.migration.ess

import com.telteno.common.db.init.AbstractJdbcRunnable
import org.springframework.jdbc.core.JdbcOperations

/**
 * Has no constructor parameters and no instance state, so any instance behaves the same as any
 * other. All its work happens in run, which AbstractJdbcRunnable declares and this class
 * overrides.
 */
class MigrateListsAndTemplates : AbstractJdbcRunnable() {

    /**
     * The steps run one after another on the caller's thread, each finishing before the next
     * starts. An exception from any step leaves run at once and the later steps are skipped. For
     * example, a failure in the template step means neither match-list step runs. Whether the rows
     * written by earlier steps stay is decided by the transaction handling around this call, not
     * here.
     */
    override fun run(jdbcOperations: JdbcOperations) {
        // A fresh step object is built on each call and dropped afterwards, so nothing carries
        // over between runs. Templates are handled before any match list.
        MigrateMessageTemplates().run(jdbcOperations)
        // This is the only step whose input is set in this method. It receives the 64-entry
        // Exchange map from the companion plus a dotted string literal, both fixed at compile
        // time. Editing SOURCE_TO_TARGET_EXCHANGE_MATCH_LIST_OID changes what this step is given
        // without touching this line. The literal is passed exactly as written.
        MigrateMatchLists(SOURCE_TO_TARGET_EXCHANGE_MATCH_LIST_OID, "1.3.6.1.4.1.2213.20.1.100.40.10").run(jdbcOperations)
        // Called with no arguments, so whatever table it works from is not supplied by this
        // method. SOURCE_TO_TARGET_SHAREPOINT_MATCH_LIST_OID is not among the values passed here.
        MigrateSharepointMatchLists().run(jdbcOperations)
    }

    companion object {
        /**
         * Holds 22 entries. Each dotted numeric key maps to a dotted target path, and most targets
         * end in notification_to_sender, notification_to_recipient or replacement_template.id.
         * Lookups need an exact string match. For example, the key ending in 100.50.120 returns
         * windows.microsoft.exchange.quarantine.released_message_template. A key with an extra dot
         * or a space returns null. mapOf keeps insertion order when iterated. If a key were
         * written twice, only the last pair would survive, with no error.
         */
        val SOURCE_TO_TARGET_TEMPLATE_OID = mapOf(
                "1.3.6.1.4.1.2213.20.1.300.30.10.140" to "windows.microsoft.exchange.storage_protection.manual.attachment_filtering.replacement_template.id",
                "1.3.6.1.4.1.2213.20.1.300.30.50.200" to "windows.microsoft.exchange.storage_protection.manual.grayware_scanning.replacement_template.id",
                "1.3.6.1.4.1.2213.20.1.300.30.20.140" to "windows.microsoft.exchange.storage_protection.manual.virus_scanning.replacement_template.id",
                "1.3.6.1.4.1.2213.20.1.200.10.10.260" to "windows.microsoft.exchange.transport_protection.inbound.attachment_filtering.notification_to_sender",
                "1.3.6.1.4.1.2213.20.1.200.10.10.210" to "windows.microsoft.exchange.transport_protection.inbound.attachment_filtering.notification_to_recipient",
                "1.3.6.1.4.1.2213.20.1.200.10.50.210" to "windows.microsoft.exchange.transport_protection.inbound.grayware_scanning.notification_to_recipient",
                "1.3.6.1.4.1.2213.20.1.200.10.50.220" to "windows.microsoft.exchange.transport_protection.inbound.grayware_scanning.notification_to_sender",
                "1.3.6.1.4.1.2213.20.1.200.10.20.210" to "windows.microsoft.exchange.transport_protection.inbound.virus_scanning.notification_to_recipient",
                "1.3.6.1.4.1.2213.20.1.200.10.20.260" to "windows.microsoft.exchange.transport_protection.inbound.virus_scanning.notification_to_sender",
                "1.3.6.1.4.1.2213.20.1.200.20.10.260" to "windows.microsoft.exchange.transport_protection.outbound.attachment_filtering.notification_to_sender",
                "1.3.6.1.4.1.2213.20.1.200.20.10.210" to "windows.microsoft.exchange.transport_protection.outbound.attachment_filtering.notification_to_recipient",
                "1.3.6.1.4.1.2213.20.1.200.20.50.210" to "windows.microsoft.exchange.transport_protection.outbound.grayware_scanning.notification_to_recipient",
                "1.3.6.1.4.1.2213.20.1.200.20.50.220" to "windows.microsoft.exchange.transport_protection.outbound.grayware_scanning.notification_to_sender",
                "1.3.6.1.4.1.2213.20.1.200.20.20.210" to "windows.microsoft.exchange.transport_protection.outbound.virus_scanning.notification_to_recipient",
                "1.3.6.1.4.1.2213.20.1.200.20.20.260" to "windows.microsoft.exchange.transport_protection.outbound.virus_scanning.notification_to_sender",
                "1.3.6.1.4.1.2213.20.1.200.30.10.260" to "windows.microsoft.exchange.transport_protection.internal.attachment_filtering.notification_to_sender",
                "1.3.6.1.4.1.2213.20.1.200.30.10.210" to "windows.microsoft.exchange.transport_protection.internal.attachment_filtering.notification_to_recipient",
                "1.3.6.1.4.1.2213.20.1.200.30.50.210" to "windows.microsoft.exchange.transport_protection.internal.grayware_scanning.notification_to_recipient",
                "1.3.6.1.4.1.2213.20.1.200.30.50.220" to "windows.microsoft.exchange.transport_protection.internal.grayware_scanning.notification_to_sender",
                "1.3.6.1.4.1.2213.20.1.200.30.20.210" to "windows.microsoft.exchange.transport_protection.internal.virus_scanning.notification_to_recipient",
                "1.3.6.1.4.1.2213.20.1.200.30.20.260" to "windows.microsoft.exchange.transport_protection.internal.virus_scanning.notification_to_sender",
                "1.3.6.1.4.1.2213.20.1.100.50.120" to "windows.microsoft.exchange.quarantine.released_message_template"
        )

        val SOURCE_TO_TARGET_EXCHANGE_MATCH_LIST_OID = mapOf(
                "1.3.6.1.4.1.2213.20.1.300.30.30.110" to "windows.microsoft.exchange.storage_protection.manual.archive_processing.disallowed_files",
                "1.3.6.1.4.1.2213.20.1.300.30.30.30" to "windows.microsoft.exchange.storage_protection.manual.archive_processing.excluded",
                "1.3.6.1.4.1.2213.20.1.300.30.30.20" to "windows.microsoft.exchange.storage_protection.manual.archive_processing.included",
                "1.3.6.1.4.1.2213.20.1.300.30.10.20" to "windows.microsoft.exchange.storage_protection.manual.attachment_filtering.included",
                "1.3.6.1.4.1.2213.20.1.300.30.10.30" to "windows.microsoft.exchange.storage_protection.manual.attachment_filtering.excluded",
                "1.3.6.1.4.1.2213.20.1.300.30.10.70" to "windows.microsoft.exchange.storage_protection.manual.attachment_filtering.do_not_quarantine_these_attachments",
                "1.3.6.1.4.1.2213.20.1.300.30.50.110" to "windows.microsoft.exchange.storage_protection.manual.grayware_scanning.exclusion_list",
                "1.3.6.1.4.1.2213.20.1.300.30.50.130" to "windows.microsoft.exchange.storage_protection.manual.grayware_scanning.do_not_quarantine_these_grayware",
                "1.3.6.1.4.1.2213.20.1.300.30.20.20" to "windows.microsoft.exchange.storage_protection.manual.virus_scanning.included",
                "1.3.6.1.4.1.2213.20.1.300.30.20.30" to "windows.microsoft.exchange.storage_protection.manual.virus_scanning.excluded",
                "1.3.6.1.4.1.2213.20.1.300.30.20.130" to "windows.microsoft.exchange.storage_protection.manual.virus_scanning.do_not_quarantine_these_infections",
                "1.3.6.1.4.1.2213.20.1.200.10.70.122" to "windows.microsoft.exchange.transport_protection.inbound.spam_control.safe_senders",
                "1.3.6.1.4.1.2213.20.1.200.10.70.123" to "windows.microsoft.exchange.transport_protection.inbound.spam_control.blocked_senders",
                "1.3.6.1.4.1.2213.20.1.200.10.70.132" to "windows.microsoft.exchange.transport_protection.inbound.spam_control.safe_recipients",
                "1.3.6.1.4.1.2213.20.1.200.10.70.133" to "windows.microsoft.exchange.transport_protection.inbound.spam_control.blocked_recipients",
                "1.3.6.1.4.1.2213.20.1.200.10.30.110" to "windows.microsoft.exchange.transport_protection.inbound.archive_processing.disallowed_files",
                "1.3.6.1.4.1.2213.20.1.200.10.30.30" to "windows.microsoft.exchange.transport_protection.inbound.archive_processing.excluded",
                "1.3.6.1.4.1.2213.20.1.200.10.30.20" to "windows.microsoft.exchange.transport_protection.inbound.archive_processing.included",
                "1.3.6.1.4.1.2213.20.1.200.10.10.290" to "windows.microsoft.exchange.transport_protection.inbound.attachment_filtering.do_not_notify_on_these_attachments",
                "1.3.6.1.4.1.2213.20.1.200.10.10.70" to "windows.microsoft.exchange.transport_protection.inbound.attachment_filtering.do_not_quarantine_these_attachments",
                "1.3.6.1.4.1.2213.20.1.200.10.10.30" to "windows.microsoft.exchange.transport_protection.inbound.attachment_filtering.excluded",
                "1.3.6.1.4.1.2213.20.1.200.10.10.20" to "windows.microsoft.exchange.transport_protection.inbound.attachment_filtering.included",
                "1.3.6.1.4.1.2213.20.1.200.10.110.20" to "windows.microsoft.exchange.transport_protection.inbound.trusted_recipients",
                "1.3.6.1.4.1.2213.20.1.200.10.110.10" to "windows.microsoft.exchange.transport_protection.inbound.trusted_senders",
                "1.3.6.1.4.1.2213.20.1.200.10.50.230" to "windows.microsoft.exchange.transport_protection.inbound.grayware_scanning.do_not_notify_on_these_grayware",
                "1.3.6.1.4.1.2213.20.1.200.10.50.130" to "windows.microsoft.exchange.transport_protection.inbound.grayware_scanning.do_not_quarantine_these_grayware",
                "1.3.6.1.4.1.2213.20.1.200.10.50.110" to "windows.microsoft.exchange.transport_protection.inbound.grayware_scanning.exclusion_list",
                "1.3.6.1.4.1.2213.20.1.200.10.20.290" to "windows.microsoft.exchange.transport_protection.inbound.virus_scanning.do_not_notify_on_these_infections",
                "1.3.6.1.4.1.2213.20.1.200.10.20.130" to "windows.microsoft.exchange.transport_protection.inbound.virus_scanning.do_not_quarantine_these_infections",
                "1.3.6.1.4.1.2213.20.1.200.10.20.30" to "windows.microsoft.exchange.transport_protection.inbound.virus_scanning.excluded",
                "1.3.6.1.4.1.2213.20.1.200.10.20.20" to "windows.microsoft.exchange.transport_protection.inbound.virus_scanning.included",
                "1.3.6.1.4.1.2213.20.1.200.30.30.110" to "windows.microsoft.exchange.transport_protection.internal.archive_processing.disallowed_files",
                "1.3.6.1.4.1.2213.20.1.200.30.30.30" to "windows.microsoft.exchange.transport_protection.internal.archive_processing.excluded",
                "1.3.6.1.4.1.2213.20.1.200.30.30.20" to "windows.microsoft.exchange.transport_protection.internal.archive_processing.included",
                "1.3.6.1.4.1.2213.20.1.200.30.10.290" to "windows.microsoft.exchange.transport_protection.internal.attachment_filtering.do_not_notify_on_these_attachments",
                "1.3.6.1.4.1.2213.20.1.200.30.10.70" to "windows.microsoft.exchange.transport_protection.internal.attachment_filtering.do_not_quarantine_these_attachments",
                "1.3.6.1.4.1.2213.20.1.200.30.10.30" to "windows.microsoft.exchange.transport_protection.internal.attachment_filtering.excluded",
                "1.3.6.1.4.1.2213.20.1.200.30.10.20" to "windows.microsoft.exchange.transport_protection.internal.attachment_filtering.included",
                "1.3.6.1.4.1.2213.20.1.200.30.110.20" to "windows.microsoft.exchange.transport_protection.internal.trusted_recipients",
                "1.3.6.1.4.1.2213.20.1.200.30.110.10" to "windows.microsoft.exchange.transport_protection.internal.trusted_senders",
                "1.3.6.1.4.1.2213.20.1.200.30.50.230" to "windows.microsoft.exchange.transport_protection.internal.grayware_scanning.do_not_notify_on_these_grayware",
                "1.3.6.1.4.1.2213.20.1.200.30.50.130" to "windows.microsoft.exchange.transport_protection.internal.grayware_scanning.do_not_quarantine_these_grayware",
                "1.3.6.1.4.1.2213.20.1.200.30.50.110" to "windows.microsoft.exchange.transport_protection.internal.grayware_scanning.exclusion_list",
                "1.3.6.1.4.1.2213.20.1.200.30.20.290" to "windows.microsoft.exchange.transport_protection.internal.virus_scanning.do_not_notify_on_these_infections",
                "1.3.6.1.4.1.2213.20.1.200.30.20.130" to "windows.microsoft.exchange.transport_protection.internal.virus_scanning.do_not_quarantine_these_infections",
                "1.3.6.1.4.1.2213.20.1.200.30.20.30" to "windows.microsoft.exchange.transport_protection.internal.virus_scanning.excluded",
                "1.3.6.1.4.1.2213.20.1.200.30.20.20" to "windows.microsoft.exchange.transport_protection.internal.virus_scanning.included",
                "1.3.6.1.4.1.2213.20.1.200.20.30.110" to "windows.microsoft.exchange.transport_protection.outbound.archive_processing.disallowed_files",
                "1.3.6.1.4.1.2213.20.1.200.20.30.30" to "windows.microsoft.exchange.transport_protection.outbound.archive_processing.excluded",
                "1.3.6.1.4.1.2213.20.1.200.20.30.20" to "windows.microsoft.exchange.transport_protection.outbound.archive_processing.included",
                "1.3.6.1.4.1.2213.20.1.200.20.10.290" to "windows.microsoft.exchange.transport_protection.outbound.attachment_filtering.do_not_notify_on_these_attachments",
                "1.3.6.1.4.1.2213.20.1.200.20.10.70" to "windows.microsoft.exchange.transport_protection.outbound.attachment_filtering.do_not_quarantine_these_attachments",
                "1.3.6.1.4.1.2213.20.1.200.20.10.30" to "windows.microsoft.exchange.transport_protection.outbound.attachment_filtering.excluded",
                "1.3.6.1.4.1.2213.20.1.200.20.10.20" to "windows.microsoft.exchange.transport_protection.outbound.attachment_filtering.included",
                "1.3.6.1.4.1.2213.20.1.200.20.110.20" to "windows.microsoft.exchange.transport_protection.outbound.trusted_recipients",
                "1.3.6.1.4.1.2213.20.1.200.20.110.10" to "windows.microsoft.exchange.transport_protection.outbound.trusted_senders",
                "1.3.6.1.4.1.2213.20.1.200.20.50.230" to "windows.microsoft.exchange.transport_protection.outbound.grayware_scanning.do_not_notify_on_these_grayware",
                "1.3.6.1.4.1.2213.20.1.200.20.50.130" to "windows.microsoft.exchange.transport_protection.outbound.grayware_scanning.do_not_quarantine_these_grayware",
                "1.3.6.1.4.1.2213.20.1.200.20.50.110" to "windows.microsoft.exchange.transport_protection.outbound.grayware_scanning.exclusion_list",
                "1.3.6.1.4.1.2213.20.1.200.20.20.290" to "windows.microsoft.exchange.transport_protection.outbound.virus_scanning.do_not_notify_on_these_infections",
                "1.3.6.1.4.1.2213.20.1.200.20.20.130" to "windows.microsoft.exchange.transport_protection.outbound.virus_scanning.do_not_quarantine_these_infections",
                "1.3.6.1.4.1.2213.20.1.200.20.20.30" to "windows.microsoft.exchange.transport_protection.outbound.virus_scanning.excluded",
                "1.3.6.1.4.1.2213.20.1.200.20.20.20" to "windows.microsoft.exchange.transport_protection.outbound.virus_scanning.included"
        )

        /**
         * Holds 8 entries: download and upload each have included and excluded targets for
         * virus_scanning and archive_processing. Its keys start 1.3.6.1.4.1.2213.79, while every
         * key in the two Exchange tables above starts 1.3.6.1.4.1.2213.20. So the same key never
         * appears in both this table and those.
         */
        val SOURCE_TO_TARGET_SHAREPOINT_MATCH_LIST_OID = mapOf(
                "1.3.6.1.4.1.2213.79.1.10.50.20.50" to "windows.microsoft.sharepoint.realtime.download.virus_scanning.included",
                "1.3.6.1.4.1.2213.79.1.10.50.20.60" to "windows.microsoft.sharepoint.realtime.download.virus_scanning.excluded",
                "1.3.6.1.4.1.2213.79.1.10.50.30.20" to "windows.microsoft.sharepoint.realtime.download.archive_processing.included",
                "1.3.6.1.4.1.2213.79.1.10.50.30.30" to "windows.microsoft.sharepoint.realtime.download.archive_processing.excluded",
                "1.3.6.1.4.1.2213.79.1.10.60.20.50" to "windows.microsoft.sharepoint.realtime.upload.virus_scanning.included",
                "1.3.6.1.4.1.2213.79.1.10.60.20.60" to "windows.microsoft.sharepoint.realtime.upload.virus_scanning.excluded",
                "1.3.6.1.4.1.2213.79.1.10.60.30.20" to "windows.microsoft.sharepoint.realtime.upload.archive_processing.included",
                "1.3.6.1.4.1.2213.79.1.10.60.30.30" to "windows.microsoft.sharepoint.realtime.upload.archive_processing.excluded"
        )

        /**
         * Maps each template's display name to an identifier. Matching is exact, so case, spacing
         * and the leading word Default all matter. The identifiers do not follow one rule.
         * "Default Virus Warning to Sender" only loses Default and becomes
         * virus_warning_to_sender. "Default Notification to Recipient" gains a word and becomes
         * content_notification_to_recipient. So a new entry's value has to be written out by hand
         * rather than worked out from the name. It holds 8 entries.
         */
        val DEFAULT_MESSAGE_TEMPLATES = mapOf(
                "Default Content Warning to Recipient" to "content_warning_to_recipient",
                "Default Content Warning to Sender" to "content_warning_to_sender",
                "Default Notification to Recipient" to "content_notification_to_recipient",
                "Default Notification to Sender" to "content_notification_to_sender",
                "Default Released Quarantine Message" to "released_quarantine_message",
                "Default Replacement Text" to "replacement_text",
                "Default Virus Warning to Recipient" to "virus_warning_to_recipient",
                "Default Virus Warning to Sender" to "virus_warning_to_sender"
        )

        /**
         * Holds 8 entries. Here every value is its key lowercased, with spaces and hyphens turned
         * into underscores. For example, "Mass-Mailer Worms" becomes mass_mailer_worms and
         * "Disallowed Inbound Files" becomes disallowed_inbound_files. Nothing in the code
         * enforces this pattern; it holds only because each pair is written that way. Keys must
         * match exactly, including capitals and the hyphen.
         */
        val DEFAULT_MATCH_LIST_TEMPLATES = mapOf(
                "All Files" to "all_files",
                "Disallowed Files" to "disallowed_files",
                "Disallowed Inbound Files" to "disallowed_inbound_files",
                "Disallowed Message Keywords" to "disallowed_message_keywords",
                "Disallowed Subject Keywords" to "disallowed_subject_keywords",
                "Executable Files" to "executable_files",
                "Mass-Mailer Worms" to "mass_mailer_worms",
                "Unsafe Files" to "unsafe_files"
        )
    }
}
