package com.telteno.fspms.service.syslog

import com.telteno.fspms.alert.AlertMessage
import com.telteno.fspms.api.FspmsInstanceInfo
import com.telteno.fspms.service.syslog.clients.SyslogClient

import java.io.IOException

/**
 * Forwards alerts to a syslog client one at a time, serializing each one, mapping its severity and
 * tagging it with the server name, then passing the alert and its text to the callback.
 */
class ConfiguredSiemProcessor(
        private val alertSerializer: AlertSerializer,
        private val syslogClient: SyslogClient
) : SiemProcessor {

    /**
     * Takes the serializer and client from a checked config.
     */
    constructor(syslogConfig: CheckedSyslogConfig) :
            this(syslogConfig.serializer, syslogConfig.client)

    @Throws(IOException::class)
    override fun <T : AlertMessage> forward(
            alerts: List<T>,
            callback: (T, String) -> Unit
    ) {
        alerts.forEach { alert ->
            val message = alertSerializer.serialize(alert)
            val syslogSeverity = ALERT_SEVERITY_TO_SYSLOG_SEVERITY[alert.severity]
            val serverName = FspmsInstanceInfo.getFspmsServerName()
            syslogClient.log(syslogSeverity, serverName, alert.time, message)

            // The callback runs only after log returns, so an exception from log stops the loop
            // and skips the remaining alerts.
            callback(alert, message)
        }
    }

    override fun close() {
        syslogClient.shutdown()
    }
}
