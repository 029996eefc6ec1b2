/*
 * Holds the latest feature event; no event or a SUCCESS event means healthy, and update returns
 * whether callers should see a status change.
 */
package com.telteno.fspms.monitoring.feature

import com.telteno.fspms.api.monitoring.feature.FeatureEvent
import com.telteno.fspms.api.monitoring.feature.FeatureEventType

open class DefaultFeatureStatusHolder : FeatureStatusHolder {

    protected var lastEvent: FeatureEvent? = null

    override fun update(featureEvent: FeatureEvent): Boolean {
        val firstEvent = this.lastEvent == null
        // DISABLED clears the held event and counts as a change only if an event was held.
        if (featureEvent.featureEventType == FeatureEventType.DISABLED) {
            this.lastEvent = null
            return !firstEvent
        }
        val wasHealthy = this.isHealthy()
        this.lastEvent = featureEvent
        // The first event always counts as a change; after that, only a flip in health does.
        return firstEvent || wasHealthy != this.isHealthy()
    }

    override fun isHealthy(): Boolean = this.lastEvent == null || this.lastEvent!!.featureEventType == FeatureEventType.SUCCESS

    override fun cleanUp() {
        this.lastEvent = null
    }

}
