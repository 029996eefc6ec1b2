package com.telteno.fspms.db.migration

import com.telteno.common.db.init.AbstractJdbcRunnable
import org.springframework.jdbc.core.JdbcOperations

/**
 * Copies the old firewall setting to the new one.
 */
class InitFirewallCentralizedConfigurationSetting : AbstractJdbcRunnable() {

    override fun run(jdbcOperations: JdbcOperations) {
        // copyRestriction is false, so only the old value is copied, not its restrictions.
        copySetting(
            jdbcOperations,
            sourceOid = "windows.firewall.winfw_enabled",
            targetOid = "windows.firewall.enabled",
            copyRestriction = false
        )
    }
}
