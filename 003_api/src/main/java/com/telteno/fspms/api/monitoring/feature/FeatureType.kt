/*
 * Feature kinds with string ids; only EMAIL and SYSLOG set customConfigs, which
 * containsCustomConfigs returns, and instance returns the constant itself.
 */
package com.telteno.fspms.api.monitoring.feature

import com.telteno.common.lang.Entity

enum class FeatureType(override val id: String, val customConfigs: Boolean = false) : Entity<String> {
    EMAIL("email", customConfigs = true),
    SYSLOG("syslog", customConfigs = true),
    ACTIVE_DIRECTORY("activeDirectory"),
    SCHEDULED_REPORTING("report"),
    PROXY("proxy");

    val instance
        get() = this

    fun containsCustomConfigs() = customConfigs
}
