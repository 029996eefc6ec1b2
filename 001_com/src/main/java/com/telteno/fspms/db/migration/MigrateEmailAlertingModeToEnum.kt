/*
 * Replaces the boolean fspms.alerting.sendHostAlerts entry in system_config with an
 * fspms.alerting.mode entry that holds an EmailAlertingMode id. If the old entry is absent,
 * nothing changes.
 */
package com.telteno.fspms.db.migration

import com.telteno.common.db.init.AbstractJdbcRunnable
import com.telteno.fspms.api.alerts.EmailAlertingMode
import org.springframework.jdbc.core.JdbcOperations
import org.springframework.jdbc.core.ResultSetExtractor

private const val EMAIL_ALERTS_SEND_HOST_ALERTS = "fspms.alerting.sendHostAlerts"

/**
 * Replace old fspms.alerting.sendHostAlerts with select list value fspms.alerting.mode
 */
class MigrateEmailAlertingModeToEnum : AbstractJdbcRunnable() {

    override fun run(jdbcOperations: JdbcOperations) {
        // Only the first matching row is read. The result is null when no row exists.
        val value: Boolean? = jdbcOperations.query("SELECT value FROM system_config WHERE name=?",
                arrayOf(EMAIL_ALERTS_SEND_HOST_ALERTS),
                ResultSetExtractor { rs ->
                    if (rs.next()) {
                        rs.getBoolean("value")
                    } else {
                        null
                    }
                })
        value?.let {
            // true becomes HOST_AND_SERVER_ALERTS and false becomes SERVER_ALERTS. The old name is
            // deleted before the new one is inserted.
            val newMode = if (it) EmailAlertingMode.HOST_AND_SERVER_ALERTS else EmailAlertingMode.SERVER_ALERTS
            jdbcOperations.update("DELETE FROM system_config WHERE name=?", EMAIL_ALERTS_SEND_HOST_ALERTS)
            jdbcOperations.update("INSERT INTO system_config (name, value) VALUES (?,?)", "fspms.alerting.mode", newMode.id)
        }
    }
}
