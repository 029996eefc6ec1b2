/*
 * Runs six table-migration steps in a fixed order on the same JdbcOperations: included and
 * excluded mailboxes, then included and excluded folders for manual storage scanning, then
 * quarantine cleanup rules and spam-control actions.
 */
package com.telteno.fspms.db.migration.ess

import com.telteno.common.db.init.AbstractJdbcRunnable
import org.springframework.jdbc.core.JdbcOperations

/**
 * Migrates tables from ESS extension tables
 */
class MigrateEssTables : AbstractJdbcRunnable() {

    override fun run(jdbcOperations: JdbcOperations) {
        // All six steps are constructed before any of them runs. forEach then runs them one after
        // another, so an exception from one step skips the steps after it.
        sequenceOf(
            MigrateEssMailboxes(
                "windows.microsoft.exchange.storage_protection.manual.included_mailboxes",
                "1.3.6.1.4.1.2213.20.1.300.30.1.20"
            ),
            MigrateEssMailboxes(
                "windows.microsoft.exchange.storage_protection.manual.excluded_mailboxes",
                "1.3.6.1.4.1.2213.20.1.300.30.1.30"
            ),
            MigrateEssFolders(
                "windows.microsoft.exchange.storage_protection.manual.included_folders",
                "1.3.6.1.4.1.2213.20.1.300.30.1.50"
            ),
            MigrateEssFolders(
                "windows.microsoft.exchange.storage_protection.manual.excluded_folders",
                "1.3.6.1.4.1.2213.20.1.300.30.1.60"
            ),
            MigrateQuarantineCleanupRules(),
            MigrateSpamControlActions()
        ).forEach { it.run(jdbcOperations) }
    }

}
