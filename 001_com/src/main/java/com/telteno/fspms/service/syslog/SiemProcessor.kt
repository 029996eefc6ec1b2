/*
 * Defines how alert lists are sent to a SIEM target, with a Java-friendly overload that drops the
 * serialized message and a no-op close, plus the map from alert severity to syslog severity.
 */
package com.telteno.fspms.service.syslog

import com.telteno.fspms.alert.AlertMessage
import com.telteno.fspms.api.hostmessage.Severity
import com.telteno.fspms.service.syslog.clients.SyslogSeverity

import java.io.IOException
import java.util.function.Consumer

interface SiemProcessor {

    fun <T : AlertMessage> forward(alerts: List<T>, callback: (T, message: String) -> Unit)

    /**
     * Java interface
     */
    @Throws(IOException::class)
    fun <T : AlertMessage> forward(alerts: List<T>, callback: Consumer<T>) {
        // Adapts the Consumer by ignoring the message argument.
        forward(alerts) { alert, _ -> callback.accept(alert) }
    }

    /**
     * Default implementation is empty
     */
    fun close() {}
}

internal val ALERT_SEVERITY_TO_SYSLOG_SEVERITY = mapOf(
        Severity.SECURITY_ALERT to SyslogSeverity.ALERT,
        Severity.FATAL_ERROR to SyslogSeverity.CRITICAL,
        Severity.ERROR to SyslogSeverity.ERROR,
        Severity.WARNING to SyslogSeverity.WARN,
        Severity.INFO to SyslogSeverity.INFO,
)
