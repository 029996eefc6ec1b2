/*
 * Contract for per-feature health state: update reports whether the status changed, and cleanUp
 * resets it.
 */
package com.telteno.fspms.monitoring.feature

import com.telteno.fspms.api.monitoring.feature.FeatureEvent

interface FeatureStatusHolder {

    fun update(featureEvent: FeatureEvent): Boolean

    fun isHealthy(): Boolean

    fun cleanUp()

}
