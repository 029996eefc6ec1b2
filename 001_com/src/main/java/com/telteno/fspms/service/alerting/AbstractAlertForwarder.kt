/*
 * Base for alert forwarders. On construction it registers a listener on the given alert outlet.
 * When the feature is switched on, the listener moves the global last-forwarded id for the alert
 * type up to the newest stored alert id.
 */
package com.telteno.fspms.service.alerting

import com.telteno.fspms.api.alerts.AlertingConfig

abstract class AbstractAlertForwarder(
        protected open val unforwardedAlertsStorage: UnforwardedAlertsStorage,
        protected open val unforwardedAlertsSettings: UnforwardedAlertsSettings,
        protected open val customForwardingConfigHolder: CustomForwardingConfigHolder,
        alertOutlet: AlertOutlet<out AlertingConfig>,
        alertType: UnforwardedAlertsType
) {
    init {
        // once the feature gets enabled, everything stored so far counts as already forwarded
        alertOutlet.setFeatureEnabledListener { markAllAlertsForwarded(alertType) }
    }

    /**
     * This runs only from the outlet's callback, so the storage and settings are touched when the
     * feature is turned on, not at construction.
     */
    private fun markAllAlertsForwarded(alertType: UnforwardedAlertsType) {
        val lastUnforwardedId = unforwardedAlertsStorage.getLastAlertId()
        unforwardedAlertsSettings.setGlobalLastForwardedId(alertType, lastUnforwardedId)
    }
}
