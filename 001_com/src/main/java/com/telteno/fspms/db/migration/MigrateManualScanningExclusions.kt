/*
 * Turns each row of the manual exclusion table, under the key given to the base class, into an
 * enabled ScanningExclusion with MANUAL scope. The path type is resolved from the normalized path.
 */
package com.telteno.fspms.db.migration

/**
 * Migrate manual excluded files table
 */
class MigrateManualScanningExclusions : AbstractExclusionPopulationStep("1.3.6.1.4.1.2213.12.1.112.2.100.100.50") {

    override fun extractItem(oid: String, rowValues: List<String>): ScanningExclusion? {
        val path = normalizePath(rowValues.getOrElse(EXCLUDED_OBJECT_PATH) { "" })
        val comment = rowValues.getOrElse(EXCLUDED_OBJECT_COMMENT) { "" }
        val exclusionType = resolvePathType(path)

        // The id seed joins the type id, the path and the scope, so rows that differ in any of
        // these three values get different seeds.
        val id = generateUUID("${exclusionType.id}: $path; scope: ${ExclusionScope.MANUAL.id}")

        return ScanningExclusion(id, enabled = true, type = exclusionType, identifier = path, scope = ExclusionScope.MANUAL,
                comments = comment)
    }
}
