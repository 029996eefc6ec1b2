/*
 * Exposes one switch that reports whether alerting is turned on.
 */
package com.telteno.fspms.api.alerts

interface AlertingConfig {
    fun alertingEnabled(): Boolean
}
