/*
 * Turns each row of one source table into an EssMailbox from its trimmed first value, with
 * restrictions copied. Empty rows yield null, and values after the first are ignored.
 */
package com.telteno.fspms.db.migration.ess

import com.telteno.fspms.db.migration.AbstractTableMigrationStep
import com.telteno.fspms.db.migration.ess.entity.EssMailbox

/**
 * Migrate mailboxes data of tables with simple structure.
 */
internal class MigrateEssMailboxes(targetTableOid: String, sourceOid: String) :
    AbstractTableMigrationStep<EssMailbox>(targetTableOid, arrayOf(sourceOid)) {

    override val copyRestrictions: Boolean = true

    override fun extractItem(oid: String, rowValues: List<String>): EssMailbox? = if (rowValues.isNotEmpty()) {
        EssMailbox(rowValues[0].trim())
    } else {
        null
    }

}
