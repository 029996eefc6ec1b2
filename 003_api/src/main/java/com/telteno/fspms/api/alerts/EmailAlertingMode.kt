/*
 * Chooses which alerts email covers: host alerts, server alerts or both. Each id equals the
 * constant's name.
 */
package com.telteno.fspms.api.alerts

import com.telteno.common.lang.Entity

enum class EmailAlertingMode(
    val servesHostAlerts: Boolean,
    val servesServerAlerts: Boolean
) : Entity<String> {
    HOST_AND_SERVER_ALERTS(true, true),
    HOST_ALERTS(true, false),
    SERVER_ALERTS(false, true);

    override val id: String = name
}
