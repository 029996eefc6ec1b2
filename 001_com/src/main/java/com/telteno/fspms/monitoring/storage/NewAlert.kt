/*
 * Pairs one alert with the numeric domain identifier it belongs to.
 */
package com.telteno.fspms.monitoring.storage

import com.telteno.fspms.api.hostmessage.alerts.Alert

data class NewAlert(val domainId: Long, val alert: Alert)
