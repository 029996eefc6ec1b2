package com.telteno.fspms.db.migration.ess

import com.telteno.common.db.init.AbstractJdbcRunnable
import com.telteno.fspms.db.migration.copySettings
import org.springframework.jdbc.core.JdbcOperations

/**
 * Copies simple settings from the source OIDs to the respective target settings.
 */
class MigrateEssOneToOneSettings : AbstractJdbcRunnable() {

    /**
     * Keys are source OIDs, values are target setting names. Each source OID can appear only once
     * as a map key, so a repeated key would silently keep only the last mapping. Several targets
     * in different traffic directions share the same setting kind, and their source OIDs differ
     * only in the direction segment (.10 inbound, .20 outbound, .30 internal), so a wrong digit
     * there would copy the value into the wrong direction.
     */
    private val sourceToTargetOids: Map<String, String> = mapOf(
        // Sender Address
        "1.3.6.1.4.1.2213.20.1.100.10.10" to "windows.microsoft.exchange.general.notification_sender_address",
        // Quarantine Storage
        "1.3.6.1.4.1.2213.20.1.100.50.20" to "windows.microsoft.exchange.quarantine.quarantine_storage",
        // Quarantine Size Threshold
        "1.3.6.1.4.1.2213.20.1.100.50.50" to "windows.microsoft.exchange.quarantine.size_threshold",
        // Quarantine Items Threshold
        "1.3.6.1.4.1.2213.20.1.100.50.51" to "windows.microsoft.exchange.quarantine.items_threshold",

        // Inbound mail Archive Processing Maximum nested levels
        "1.3.6.1.4.1.2213.20.1.200.10.30.40" to "windows.microsoft.exchange.transport_protection.inbound.archive_processing.max_nested_archives",
        // Inbound mail Spam Control Spam Filtering Level
        "1.3.6.1.4.1.2213.20.1.200.10.70.30" to "windows.microsoft.exchange.transport_protection.inbound.spam_control.spam_filtering_level",
        // Inbound mail Spam Control Subject Line Text
        "1.3.6.1.4.1.2213.20.1.200.10.70.70" to "windows.microsoft.exchange.transport_protection.inbound.spam_control.spam_message_subject",
        // Inbound mail Spam Control Email address to which messages classified as spam and high-probability spam will be forwarded to
        "1.3.6.1.4.1.2213.20.1.200.10.70.80" to "windows.microsoft.exchange.transport_protection.inbound.spam_control.spam_message_forward_address",
        // Inbound mail Spam Control Maximum message size
        "1.3.6.1.4.1.2213.20.1.200.10.70.200" to "windows.microsoft.exchange.transport_protection.inbound.spam_control.max_message_size",
        // Inbound mail Maximum nested levels
        "1.3.6.1.4.1.2213.20.1.200.10.100.20" to "windows.microsoft.exchange.transport_protection.inbound.max_nested_messages",
        // Internal mail Archive Processing Maximum nested levels
        "1.3.6.1.4.1.2213.20.1.200.30.30.40" to "windows.microsoft.exchange.transport_protection.internal.archive_processing.max_nested_archives",
        // Internal mail Maximum nested levels
        "1.3.6.1.4.1.2213.20.1.200.30.100.20" to "windows.microsoft.exchange.transport_protection.internal.max_nested_messages",
        // Outbound mail Archive Processing Maximum nested levels
        "1.3.6.1.4.1.2213.20.1.200.20.30.40" to "windows.microsoft.exchange.transport_protection.outbound.archive_processing.max_nested_archives",
        // Outbound mail Disclaimer
        "1.3.6.1.4.1.2213.20.1.200.20.95.20" to "windows.microsoft.exchange.transport_protection.outbound.disclaimer.text",
        // Outbound mail Maximum nested levels
        "1.3.6.1.4.1.2213.20.1.200.20.100.20" to "windows.microsoft.exchange.transport_protection.outbound.max_nested_messages",

        // Manual scan Archive Processing Maximum nested levels
        "1.3.6.1.4.1.2213.20.1.300.30.30.40" to "windows.microsoft.exchange.storage_protection.manual.archive_processing.max_nested_archives",
        // Manual scan Maximum nested levels
        "1.3.6.1.4.1.2213.20.1.300.30.100.20" to "windows.microsoft.exchange.storage_protection.manual.max_nested_messages",
        // Manual scan Mailbox Scanning Account Access Account Credentials
        "1.3.6.1.4.1.2213.20.1.300.30.100.50" to "windows.microsoft.exchange.storage_protection.manual.admin_user_credentials",

        // SharePoint Protection Download Archive Processing Maximum nested levels
        "1.3.6.1.4.1.2213.79.1.10.50.30.40" to "windows.microsoft.sharepoint.realtime.download.archive_processing.max_nested_archives",
        // SharePoint Protection Upload Archive Processing Maximum nested levels
        "1.3.6.1.4.1.2213.79.1.10.60.30.40" to "windows.microsoft.sharepoint.realtime.upload.archive_processing.max_nested_archives",

        // Connector Service Number of concurrent transactions
        "1.3.6.1.4.1.2213.79.1.20.10.30" to "windows.microsoft.sharepoint.general.number_of_concurrent_transactions"
    )

    /**
     * Every pair in the map goes through copySettings with the flag true, which is the same for
     * all entries, so no setting here can be copied differently from the others.
     */
    override fun run(jdbcOperations: JdbcOperations) {
        copySettings(jdbcOperations, sourceToTargetOids, true)
    }
}
