package com.telteno.fspms.db.migration

import com.telteno.common.db.init.AbstractJdbcRunnable
import org.springframework.jdbc.core.JdbcOperations

/**
 * Copies the old firewall setting to the new one.
 */
class InitFirewallCentralizedConfigurationSetting : AbstractJdbcRunnable() {

    override fun run(jdbcOperations: JdbcOperations) {
        // doSuccessfulImport is false, so the old value is copied without marking a successful
        // import.
        copySetting(
            jdbcOperations,
            existingOidName = "windows.firewall.winfw_enabled",
            newOidName = "windows.firewall.enabled",
            doSuccessfulImport = false
        )
    }
}
