/*
 * Maps each row of the old message-template table to a NotificationTemplate for MigrateTemplates,
 * passing value 1 first, value 0 as a "1" flag, then values 2 to 4. Rows with fewer than five
 * values yield null.
 */
package com.telteno.fspms.db.migration.ess

import com.telteno.fspms.db.migration.ess.entity.NotificationTemplate

class MigrateMessageTemplates : MigrateTemplates<NotificationTemplate>(
    MigrateListsAndTemplates.SOURCE_TO_TARGET_TEMPLATE_OID,
    "windows.microsoft.exchange.general.message_templates", "1.3.6.1.4.1.2213.20.1.100.40.20",
    MigrateListsAndTemplates.DEFAULT_MESSAGE_TEMPLATES
) {

    override fun extractItem(oid: String, rowValues: List<String>): NotificationTemplate? = if (rowValues.size > 4) {
        NotificationTemplate(rowValues[1], rowValues[0] == "1", rowValues[2], rowValues[3], rowValues[4])
    } else {
        null
    }

}
