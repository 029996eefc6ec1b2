/*
 * Base for migrations that move realtime scanning exclusion rows into the exclusions table and
 * delete the source rows afterwards, with helpers for name-based ids, backslash paths and path
 * typing.
 */
package com.telteno.fspms.db.migration

import java.util.UUID

abstract class AbstractExclusionPopulationStep(vararg sourceOids: String)
    : AbstractTableMigrationStep<ScanningExclusion>("windows.realtime_scanning.exclusions", sourceOids) {

    override val cleanUpNeeded: Boolean
        get() = true

    protected fun generateUUID(name: String) =
            UUID.nameUUIDFromBytes(name.toByteArray()).toString()

    protected fun normalizePath(path: String) = path.replace("/", "\\")

    /**
     * A trailing backslash marks a folder and anything else a file, so "C:\\tmp\\" is a folder; an
     * empty path throws NoSuchElementException from last().
     */
    internal fun resolvePathType(path: String): ExclusionType =
        when (path.last()) {
            '\\' -> ExclusionType.FOLDER_PATH
            else -> ExclusionType.FILE_PATH
        }
}
