package com.telteno.fspms.db.migration.ess

/**
 * Builds a new list or template name by appending the domain name in parentheses.
 */
internal object MigrateExchangeStorageScheduledTasksNewListOrTemplateNameClosure : (String, String?) -> String {

    /**
     * A null domain is interpolated as the text "null", giving "Name (null)".
     */
    override fun invoke(oldName: String, domainName: String?): String = "$oldName ($domainName)"

}
