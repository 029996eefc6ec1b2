/*
 * Copies a fixed list of Linux protection settings from dotted numeric source keys to named target
 * keys, one helper call per setting, in the order written in run. Boolean, inverted-boolean and
 * integer settings go straight through their helpers. Action codes go through a mapping lambda
 * passed to copySetting, which turns a code into "none", "rename" or "remove" and throws on any
 * other value. The manual-scan malware action has its own mapper, because its codes include two
 * more than the other action settings.
 */
package com.telteno.fspms.db.migration

import com.telteno.common.db.init.AbstractJdbcRunnable
import org.springframework.jdbc.core.JdbcOperations

/**
 * Migrate certain Linux Protection Settings where it is possible
 */
class MigrateLinuxSecuritySettings : AbstractJdbcRunnable() {

    override fun run(jdbcOperations: JdbcOperations) {
        copyBoolean(jdbcOperations, "1.3.6.1.4.1.2213.45.1.40.10",       "linux.linux_security.realtime_scanning.scanning_enabled")
        copyBoolean(jdbcOperations, "1.3.6.1.4.1.2213.45.1.40.60.120",   "linux.linux_security.realtime_scanning.scan_archives")
        // The inverted copy is used for both block_encrypted_archives targets, while the
        // scan_archives targets next to them use the plain boolean copy.
        copyInvertedBoolean(jdbcOperations, "1.3.6.1.4.1.2213.45.1.40.60.150", "linux.linux_security.realtime_scanning.block_encrypted_archives")
        copyInteger(jdbcOperations, "1.3.6.1.4.1.2213.45.1.40.60.130",   "linux.linux_security.realtime_scanning.archive_max_nested")
        copyBoolean(jdbcOperations, "1.3.6.1.4.1.2213.45.1.40.30.30",    "linux.linux_security.realtime_scanning.scan_only_executables")
        copyBoolean(jdbcOperations, "1.3.6.1.4.1.2213.45.1.40.55.10",    "linux.linux_security.realtime_scanning.detect_pua")
        copyActionsEnum(jdbcOperations, "1.3.6.1.4.1.2213.45.1.40.40.90", "linux.linux_security.realtime_scanning.actions.malware")
        copyActionsEnum(jdbcOperations, "1.3.6.1.4.1.2213.45.1.40.55.20", "linux.linux_security.realtime_scanning.actions.pua")
        copyActionsEnum(jdbcOperations, "1.3.6.1.4.1.2213.45.1.40.41.20", "linux.linux_security.realtime_scanning.actions.suspected")

        // Exclude paths are copied with no value transform, with expectMissing passed explicitly
        // as false.
        copySetting(jdbcOperations, "1.3.6.1.4.1.2213.48.1.50.10.40",    "linux.linux_security.manual_scanning.exclude_paths", expectMissing =  false)

        copyBoolean(jdbcOperations, "1.3.6.1.4.1.2213.48.1.50.10.100.80",  "linux.linux_security.manual_scanning.scan_archives")
        copyInvertedBoolean(jdbcOperations, "1.3.6.1.4.1.2213.48.1.50.10.100.110", "linux.linux_security.manual_scanning.block_encrypted_archives")
        copyInteger(jdbcOperations, "1.3.6.1.4.1.2213.48.1.50.10.100.90",  "linux.linux_security.manual_scanning.archive_max_nested")
        copyBoolean(jdbcOperations, "1.3.6.1.4.1.2213.48.1.50.40.10",      "linux.linux_security.manual_scanning.detect_pua")
        // This setting uses a separate mapper because codes 5 and 6 are valid here; the shared
        // action mapper would throw on them.
        copyMalwareActions(jdbcOperations)
        copyActionsEnum(jdbcOperations, "1.3.6.1.4.1.2213.48.1.50.40.20",  "linux.linux_security.manual_scanning.actions.pua")
        copyActionsEnum(jdbcOperations, "1.3.6.1.4.1.2213.48.1.50.20.120", "linux.linux_security.manual_scanning.actions.suspected")

        copyBoolean(jdbcOperations, "1.3.6.1.4.1.2213.45.1.70.10",       "linux.linux_security.integrity_checker.enabled")

    }

    /**
     * Codes "0", "1" and "2" all map to "none", "3" maps to "rename" and "4" maps to "remove", so
     * a source value of "3" becomes "rename". Any other string, including an empty one, throws
     * IllegalStateException, and the message names both keys so the bad setting can be found.
     */
    private fun copyActionsEnum(jdbcOperations: JdbcOperations, sourceOid: String, targetOid: String) {
        copySetting(jdbcOperations, sourceOid, targetOid, { value ->
            when (value) {
                "0", "1", "2" -> "none"
                "3" -> "rename"
                "4" -> "remove"
                else -> throw IllegalStateException("Values from 0 to 4 are expected, source oid: $sourceOid, target oid: $targetOid")
            }
        }, expectMissing=false)
    }

    /**
     * Uses the same mapping as copyActionsEnum and also maps "5" and "6" to "none". The keys are
     * written into this call and into the error text instead of being passed in.
     */
    private fun copyMalwareActions(jdbcOperations: JdbcOperations) {
        copySetting(jdbcOperations, "1.3.6.1.4.1.2213.48.1.50.20.20",  "linux.linux_security.manual_scanning.actions.malware", { value ->
            when (value) {
                "0", "1", "2" -> "none"
                "3" -> "rename"
                "4" -> "remove"
                "5", "6" -> "none"
                else -> throw IllegalStateException("Values from 0 to 6 are expected, source oid: 1.3.6.1.4.1.2213.48.1.50.20.20, target oid: linux.linux_security.manual_scanning.actions.malware")
            }
        }, expectMissing=false)
    }

}
