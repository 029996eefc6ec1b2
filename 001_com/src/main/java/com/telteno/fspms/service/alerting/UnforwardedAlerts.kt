/*
 * Holds one fetched batch of alerts, the total pending count and the minimum severity used to
 * select them.
 */
package com.telteno.fspms.service.alerting

import com.telteno.fspms.alert.AlertMessage
import com.telteno.fspms.api.hostmessage.Severity

data class UnforwardedAlerts<out T : AlertMessage>(
        val alerts: List<T>,
        val totalCount: Long,
        val minimumSeverity: Severity
) {

    /**
     * This throws NoSuchElementException on an empty batch, as Kotlin's last() does.
     */
    fun getLastAlert(): T =
        alerts.last()

    fun isEmpty(): Boolean =
        alerts.isEmpty()

    fun isNotEmpty(): Boolean =
        !isEmpty()
}
