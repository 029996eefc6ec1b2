/*
 * Sets up the SharePoint match-list migration and names copied templates per domain.
 */
package com.telteno.fspms.db.migration.ess

class MigrateSharepointMatchLists : MigrateMatchLists(
    MigrateListsAndTemplates.SOURCE_TO_TARGET_SHAREPOINT_MATCH_LIST_OID,
    "1.3.6.1.4.1.2213.79.1.20.40.10"
) {

    /**
     * For example, "Rules" in domain "corp" becomes "Rules (SharePoint for corp)".
     */
    override fun createNewTemplateName(oldName: String, domainName: String): String {
        return "$oldName (SharePoint for $domainName)"
    }
}
