/*
 * Turns each row of one source table into an EssFolder, with restrictions copied. Rows with fewer
 * than two values yield null, and only "1" in the second value counts as true.
 */
package com.telteno.fspms.db.migration.ess

import com.telteno.fspms.db.migration.AbstractTableMigrationStep
import com.telteno.fspms.db.migration.ess.entity.EssFolder

/**
 * Migrate folders. Paths are normalized to use forward slashes and a single leading slash.
 */
internal class MigrateEssFolders(targetTableOid: String, sourceOid: String) :
    AbstractTableMigrationStep<EssFolder>(targetTableOid, arrayOf(sourceOid)) {

    override val copyRestrictions: Boolean = true

    override fun extractItem(oid: String, rowValues: List<String>): EssFolder? = if (rowValues.size > 1) {
        EssFolder(normalizePath(rowValues[0]), rowValues[1] == "1")
    } else {
        null
    }

    private fun normalizePath(path: String): String {
        // Backslashes become slashes, then outer slashes are trimmed and one is put back, so
        // "\Mail\Sub\" becomes "/Mail/Sub" and an empty path becomes "/".
        return "/${path.replace("\\", "/").trim('/')}"
    }

}
