/*
 * Converts spam-control action rows into SpamControlAction items: an integer from the first column
 * and an Action resolved from the second. Rows that are too short or fail to parse yield null.
 */
package com.telteno.fspms.db.migration.ess

import com.telteno.common.lang.resolveEnum
import com.telteno.fspms.db.migration.AbstractTableMigrationStep
import com.telteno.fspms.db.migration.ess.entity.Action
import com.telteno.fspms.db.migration.ess.entity.SpamControlAction

internal class MigrateSpamControlActions : AbstractTableMigrationStep<SpamControlAction>(
    "windows.microsoft.exchange.transport_protection.inbound.spam_control.actions_on_spam_messages",
    arrayOf("1.3.6.1.4.1.2213.20.1.200.10.70.40")
) {

    override val copyRestrictions: Boolean = true

    override fun extractItem(oid: String, rowValues: List<String>): SpamControlAction? {
        // Rows with fewer than two columns return null instead of raising an index error.
        return if (rowValues.size > 1) {
            try {
                SpamControlAction(rowValues[0].toInt(), rowValues[1].resolveEnum(Action::class.java))
            } catch (ignored: IllegalArgumentException) {
                null
            }
        } else {
            null
        }
    }
}
