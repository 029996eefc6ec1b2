/*
 * Migrates a fixed set of on/off settings by pairing each dotted numeric source key with a dotted
 * target setting name and handing the whole table to copyBooleans in one call. The table covers
 * Exchange transport protection (inbound, outbound, internal), Exchange manual storage protection
 * and SharePoint realtime download and upload switches. run builds the map fresh on each call and
 * keeps no state between calls, so all database access goes through the JdbcOperations it is
 * given. MigrateEssEnumSettings, in the same package, migrates the settings whose values go
 * through a transform function instead.
 */
package com.telteno.fspms.db.migration.ess

import com.telteno.common.db.init.AbstractJdbcRunnable
import com.telteno.fspms.db.migration.copyBooleans
import org.springframework.jdbc.core.JdbcOperations

/**
 * Declares no fields and takes no constructor arguments, so every instance behaves the same and
 * all of its work lives in the run override.
 */
class MigrateEssBooleanSettings : AbstractJdbcRunnable() {
    /**
     * The table is a local value rather than a shared field, so nothing carries over between runs,
     * and the only input is the JdbcOperations passed in, which goes straight to copyBooleans.
     */
    override fun run(jdbcOperations: JdbcOperations) {

        // Keys are the source identifiers and values are the target names. mapOf keeps insertion
        // order, so copyBooleans sees the pairs in the order written here. If a key were repeated,
        // only its last pair would survive, silently dropping the earlier target. Every target
        // name here is distinct, so no two sources write the same target. Inbound, outbound and
        // internal transport protection each carry archive_processing, attachment_filtering,
        // use_ftr, grayware_scanning, virus_scanning and quarantine_problematic_messages switches.
        // Only inbound has spam_control entries and only outbound has disclaimer. test_mode and
        // incremental_scanning exist only for manual storage protection. To add a setting, append
        // one more source-to-target pair.
        val booleanSettingMap = mapOf(

            "1.3.6.1.4.1.2213.20.1.200.10.30.10" to "windows.microsoft.exchange.transport_protection.inbound.archive_processing.enabled",
            "1.3.6.1.4.1.2213.20.1.200.10.30.100" to "windows.microsoft.exchange.transport_protection.inbound.archive_processing.detect_disallowed_files_inside_archives",
            "1.3.6.1.4.1.2213.20.1.200.10.30.150" to "windows.microsoft.exchange.transport_protection.inbound.archive_processing.quarantine",
            "1.3.6.1.4.1.2213.20.1.200.10.10.10" to "windows.microsoft.exchange.transport_protection.inbound.attachment_filtering.enabled",
            "1.3.6.1.4.1.2213.20.1.200.10.10.60" to "windows.microsoft.exchange.transport_protection.inbound.attachment_filtering.quarantine",
            "1.3.6.1.4.1.2213.20.1.200.10.90.10" to "windows.microsoft.exchange.transport_protection.inbound.use_ftr",
            "1.3.6.1.4.1.2213.20.1.200.10.50.10" to "windows.microsoft.exchange.transport_protection.inbound.grayware_scanning.enabled",
            "1.3.6.1.4.1.2213.20.1.200.10.50.120" to "windows.microsoft.exchange.transport_protection.inbound.grayware_scanning.quarantine",
            "1.3.6.1.4.1.2213.20.1.200.10.70.10" to "windows.microsoft.exchange.transport_protection.inbound.spam_control.enabled",
            "1.3.6.1.4.1.2213.20.1.200.10.70.50" to "windows.microsoft.exchange.transport_protection.inbound.spam_control.add_xheader_flag",
            "1.3.6.1.4.1.2213.20.1.200.10.70.51" to "windows.microsoft.exchange.transport_protection.inbound.spam_control.add_xheader_summary",
            "1.3.6.1.4.1.2213.20.1.200.10.70.60" to "windows.microsoft.exchange.transport_protection.inbound.spam_control.modify_spam_message_subject",
            "1.3.6.1.4.1.2213.20.1.200.10.20.10" to "windows.microsoft.exchange.transport_protection.inbound.virus_scanning.enabled",
            "1.3.6.1.4.1.2213.20.1.200.10.20.100" to "windows.microsoft.exchange.transport_protection.inbound.virus_scanning.attempt_to_disinfect",
            "1.3.6.1.4.1.2213.20.1.200.10.20.120" to "windows.microsoft.exchange.transport_protection.inbound.virus_scanning.quarantine",

            "1.3.6.1.4.1.2213.20.1.200.20.30.10" to "windows.microsoft.exchange.transport_protection.outbound.archive_processing.enabled",
            "1.3.6.1.4.1.2213.20.1.200.20.30.100" to "windows.microsoft.exchange.transport_protection.outbound.archive_processing.detect_disallowed_files_inside_archives",
            "1.3.6.1.4.1.2213.20.1.200.20.30.150" to "windows.microsoft.exchange.transport_protection.outbound.archive_processing.quarantine",
            "1.3.6.1.4.1.2213.20.1.200.20.10.10" to "windows.microsoft.exchange.transport_protection.outbound.attachment_filtering.enabled",
            "1.3.6.1.4.1.2213.20.1.200.20.10.60" to "windows.microsoft.exchange.transport_protection.outbound.attachment_filtering.quarantine",
            "1.3.6.1.4.1.2213.20.1.200.20.90.10" to "windows.microsoft.exchange.transport_protection.outbound.use_ftr",
            "1.3.6.1.4.1.2213.20.1.200.20.50.10" to "windows.microsoft.exchange.transport_protection.outbound.grayware_scanning.enabled",
            "1.3.6.1.4.1.2213.20.1.200.20.50.120" to "windows.microsoft.exchange.transport_protection.outbound.grayware_scanning.quarantine",
            "1.3.6.1.4.1.2213.20.1.200.20.20.10" to "windows.microsoft.exchange.transport_protection.outbound.virus_scanning.enabled",
            "1.3.6.1.4.1.2213.20.1.200.20.20.100" to "windows.microsoft.exchange.transport_protection.outbound.virus_scanning.attempt_to_disinfect",
            "1.3.6.1.4.1.2213.20.1.200.20.20.120" to "windows.microsoft.exchange.transport_protection.outbound.virus_scanning.quarantine",

            "1.3.6.1.4.1.2213.20.1.200.30.30.10" to "windows.microsoft.exchange.transport_protection.internal.archive_processing.enabled",
            "1.3.6.1.4.1.2213.20.1.200.30.30.100" to "windows.microsoft.exchange.transport_protection.internal.archive_processing.detect_disallowed_files_inside_archives",
            "1.3.6.1.4.1.2213.20.1.200.30.30.150" to "windows.microsoft.exchange.transport_protection.internal.archive_processing.quarantine",
            "1.3.6.1.4.1.2213.20.1.200.30.10.10" to "windows.microsoft.exchange.transport_protection.internal.attachment_filtering.enabled",
            "1.3.6.1.4.1.2213.20.1.200.30.10.60" to "windows.microsoft.exchange.transport_protection.internal.attachment_filtering.quarantine",
            "1.3.6.1.4.1.2213.20.1.200.30.90.10" to "windows.microsoft.exchange.transport_protection.internal.use_ftr",
            "1.3.6.1.4.1.2213.20.1.200.30.50.10" to "windows.microsoft.exchange.transport_protection.internal.grayware_scanning.enabled",
            "1.3.6.1.4.1.2213.20.1.200.30.50.120" to "windows.microsoft.exchange.transport_protection.internal.grayware_scanning.quarantine",
            "1.3.6.1.4.1.2213.20.1.200.30.20.10" to "windows.microsoft.exchange.transport_protection.internal.virus_scanning.enabled",
            "1.3.6.1.4.1.2213.20.1.200.30.20.100" to "windows.microsoft.exchange.transport_protection.internal.virus_scanning.attempt_to_disinfect",
            "1.3.6.1.4.1.2213.20.1.200.30.20.120" to "windows.microsoft.exchange.transport_protection.internal.virus_scanning.quarantine",

            "1.3.6.1.4.1.2213.20.1.300.30.30.10" to "windows.microsoft.exchange.storage_protection.manual.archive_processing.enabled",
            "1.3.6.1.4.1.2213.20.1.300.30.30.100" to "windows.microsoft.exchange.storage_protection.manual.archive_processing.detect_disallowed_files_inside_archives",
            "1.3.6.1.4.1.2213.20.1.300.30.30.150" to "windows.microsoft.exchange.storage_protection.manual.archive_processing.quarantine",
            "1.3.6.1.4.1.2213.20.1.300.30.10.10" to "windows.microsoft.exchange.storage_protection.manual.attachment_filtering.enabled",
            "1.3.6.1.4.1.2213.20.1.300.30.10.60" to "windows.microsoft.exchange.storage_protection.manual.attachment_filtering.quarantine",
            "1.3.6.1.4.1.2213.20.1.300.30.1.110" to "windows.microsoft.exchange.storage_protection.manual.test_mode",
            "1.3.6.1.4.1.2213.20.1.300.30.90.10" to "windows.microsoft.exchange.storage_protection.manual.use_ftr",
            "1.3.6.1.4.1.2213.20.1.300.30.50.10" to "windows.microsoft.exchange.storage_protection.manual.grayware_scanning.enabled",
            "1.3.6.1.4.1.2213.20.1.300.30.50.120" to "windows.microsoft.exchange.storage_protection.manual.grayware_scanning.quarantine",
            "1.3.6.1.4.1.2213.20.1.300.30.20.10" to "windows.microsoft.exchange.storage_protection.manual.virus_scanning.enabled",
            "1.3.6.1.4.1.2213.20.1.300.30.20.100" to "windows.microsoft.exchange.storage_protection.manual.virus_scanning.attempt_to_disinfect",
            "1.3.6.1.4.1.2213.20.1.300.30.20.120" to "windows.microsoft.exchange.storage_protection.manual.virus_scanning.quarantine",

            "1.3.6.1.4.1.2213.20.1.200.10.100.100" to "windows.microsoft.exchange.transport_protection.inbound.quarantine_problematic_messages",
            "1.3.6.1.4.1.2213.20.1.200.20.100.100" to "windows.microsoft.exchange.transport_protection.outbound.quarantine_problematic_messages",
            "1.3.6.1.4.1.2213.20.1.200.30.100.100" to "windows.microsoft.exchange.transport_protection.internal.quarantine_problematic_messages",
            "1.3.6.1.4.1.2213.20.1.300.30.1.100" to "windows.microsoft.exchange.storage_protection.manual.incremental_scanning",

            "1.3.6.1.4.1.2213.20.1.200.20.95.10" to "windows.microsoft.exchange.transport_protection.outbound.disclaimer.enabled",

            // download realtime
            "1.3.6.1.4.1.2213.79.1.10.50.90.10" to "windows.microsoft.sharepoint.realtime.download.use_ftr",

            // upload realtime
            "1.3.6.1.4.1.2213.79.1.10.60.90.10" to "windows.microsoft.sharepoint.realtime.upload.use_ftr",

            "1.3.6.1.4.1.2213.79.1.10.50.20.10" to "windows.microsoft.sharepoint.realtime.download.virus_scanning.enabled",
            "1.3.6.1.4.1.2213.79.1.10.60.20.10" to "windows.microsoft.sharepoint.realtime.upload.virus_scanning.enabled",

            "1.3.6.1.4.1.2213.79.1.10.50.50.10" to "windows.microsoft.sharepoint.realtime.download.grayware_scanning.enabled",
            "1.3.6.1.4.1.2213.79.1.10.60.50.10" to "windows.microsoft.sharepoint.realtime.upload.grayware_scanning.enabled",

            "1.3.6.1.4.1.2213.79.1.10.50.30.10" to "windows.microsoft.sharepoint.realtime.download.archive_processing.enabled",
            "1.3.6.1.4.1.2213.79.1.10.60.30.10" to "windows.microsoft.sharepoint.realtime.upload.archive_processing.enabled"


        )

        // Passes the operations, the complete map and the literal true in a single call. This is
        // the only statement after the map is built, so the map is the whole configuration of this
        // migration. Every copySetting call in MigrateEssEnumSettings passes the same literal true
        // as its last argument. Any exception thrown inside copyBooleans is not caught here and
        // propagates out of run.
        copyBooleans(jdbcOperations, booleanSettingMap, true)

    }
}
