/*
 * Turns rows stored under two OIDs into ScanningExclusion entries. The constructor hands both OIDs
 * to AbstractExclusionPopulationStep. extractItem routes each row by its OID to one of two
 * builders: excluded objects or deep guard applications. Unknown OIDs and untrusted applications
 * yield null. Column positions come from the companion constants, and a missing column falls back
 * to an empty string or false.
 */
package com.telteno.fspms.db.migration

class PopulateRealTimeScanningExclusionsTable(
) : AbstractExclusionPopulationStep(
    *arrayOf(
        "1.3.6.1.4.1.2213.12.1.111.2.100.100.50" // EXCLUDED_OBJECT
        , "1.3.6.1.4.1.2213.53.1.200" // DEEP_GUARD_APPLICATIONS
    )
) {
    /**
     * Column positions within a row's values, one set for each of the two OIDs.
     */
    companion object {
        // EXCLUDED OBJECT
        private const val EXCLUDED_OBJECT_PATH: Int = 0
        private const val EXCLUDED_OBJECT_COMMENT: Int = 1

        // DEEP GUARD APPLICATIONS
        private const val DEEP_GUARD_APPLICATIONS_HASH: Int = 0
        private const val DEEP_GUARD_APPLICATIONS_NOTE: Int = 1
        private const val DEEP_GUARD_APPLICATIONS_TRUSTED: Int = 2
        private const val DEEP_GUARD_APPLICATIONS_ENABLED: Int = 3

    }

    override fun extractItem(oid: String, rowValues: List<String>): ScanningExclusion? {
        if (oid == "1.3.6.1.4.1.2213.12.1.111.2.100.100.50") {
            return this.getScanningExcludedObject(rowValues);
        } else if (oid == "1.3.6.1.4.1.2213.53.1.200") {
            return this.getDeepGuardApplication(rowValues);
        } else {
            return null;
        }
    }

    private fun getScanningExcludedObject(
        rowValues: List<String>
    ): ScanningExclusion {

        // The normalized path feeds both the type lookup and the id seed, so the id follows the
        // normalized form, not the raw column.
        val path: String =
            this.normalizePath(rowValues.getOrElse(EXCLUDED_OBJECT_PATH) { "" })
        val comment: String = rowValues.getOrElse(EXCLUDED_OBJECT_COMMENT) { "" }
        val enabled = true
        val type: ExclusionType = resolvePathType(path)
        val scope = ExclusionScope.ALL

        // The seed is the type id, ": " and the path, so it depends only on those two values.
        val id: String = generateUUID(type.id + ": " + path)

        return ScanningExclusion(id, enabled, type, path, scope, comment)
    }

    private fun getDeepGuardApplication(
        values: List<String>
    ): ScanningExclusion? {

        val hash: String = values.getOrElse(DEEP_GUARD_APPLICATIONS_HASH) { "" }
        val comment: String = values.getOrElse(DEEP_GUARD_APPLICATIONS_NOTE) { "" }
        // The defaults are Boolean false, which never equals "1", so a missing flag column counts
        // as off.
        val trusted: Any = values.getOrElse(DEEP_GUARD_APPLICATIONS_TRUSTED) { false }
        val enabled: Any = values.getOrElse(DEEP_GUARD_APPLICATIONS_ENABLED) { false }
        // Both flags must be exactly "1". For example, trusted "1" with enabled "0" gives a
        // disabled exclusion that is still returned.
        val exclusionEnabled = trusted == "1" && enabled == "1"

        val id: String = generateUUID(ExclusionType.APPLICATION_HASH.id + ": " + hash)

        // only trusted applications become exclusions
        if (trusted == "1") {
            return ScanningExclusion(
                id,
                exclusionEnabled,
                ExclusionType.APPLICATION_HASH,
                hash,
                ExclusionScope.ALL,
                comment
            )
        } else {
            // Untrusted rows produce no exclusion, whatever their enabled flag says.
            return null
        }
    }
}
