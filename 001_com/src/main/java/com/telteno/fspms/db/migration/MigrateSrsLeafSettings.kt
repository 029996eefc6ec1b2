/*
 * Copies five scanning-service settings from dotted numeric keys to fsbg core setting names, and
 * every call passes expectMissing = true. Keepalive time, maximum scan time and reputation timeout
 * pass a grain of 100, 100 and 1000, while archive_max_nested passes none. The two reputation
 * flags go through a single copyBooleans call.
 */
package com.telteno.fspms.db.migration

import com.telteno.common.db.init.AbstractJdbcRunnable
import org.springframework.jdbc.core.JdbcOperations

/**
 * Migrate certain Linux Protection scanning service settings
 */
class MigrateSrsLeafSettings : AbstractJdbcRunnable() {

    override fun run(jdbcOperations: JdbcOperations) {
        copyInteger(jdbcOperations, "1.3.6.1.4.1.2213.75.1.10.80",     "linux.fsbg.core_settings.scanning_service.keepalive_time", expectMissing = true, grain = 100)
        copyInteger(jdbcOperations, "1.3.6.1.4.1.2213.75.1.20.25",     "linux.fsbg.core_settings.scanning_service.archive_max_nested", expectMissing = true)
        copyInteger(jdbcOperations, "1.3.6.1.4.1.2213.75.1.20.100",    "linux.fsbg.core_settings.scanning_service.max_scan_time", expectMissing = true, grain = 100)
        // mapOf keeps insertion order, so if copyBooleans iterates the map, file_check is handled
        // before url_check.
        copyBooleans(jdbcOperations, mapOf(
            "1.3.6.1.4.1.2213.75.1.30.10" to "linux.fsbg.core_settings.scanning_service.reputation.file_check",
            "1.3.6.1.4.1.2213.75.1.30.20" to "linux.fsbg.core_settings.scanning_service.reputation.url_check",
        ), expectMissing = true)
        copyInteger(jdbcOperations, "1.3.6.1.4.1.2213.75.1.30.100",    "linux.fsbg.core_settings.scanning_service.reputation.timeout", expectMissing = true, grain = 1000)
    }

}
