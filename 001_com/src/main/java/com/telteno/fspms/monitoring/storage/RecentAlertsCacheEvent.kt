/*
 * Event carrying new alerts; the list defaults to null when omitted.
 */
package com.telteno.fspms.monitoring.storage

data class RecentAlertsCacheEvent @JvmOverloads constructor(val newAlerts: List<NewAlert>? = null)
