/*
 * Tracks, for each config attribute value, whether its latest forwarding event was a success. It
 * reports overall health as all tracked configs being healthy. The result of update tells the
 * caller whether the tracked state changed.
 */
package com.telteno.fspms.monitoring.feature

import com.telteno.fspms.api.feature.getDomainIdFromConfig
import com.telteno.fspms.api.monitoring.feature.FeatureEvent
import com.telteno.fspms.api.monitoring.feature.FeatureEventType.DISABLED
import com.telteno.fspms.api.monitoring.feature.FeatureEventType.SUCCESS

class ForwardingBasedStatusHolder : FeatureStatusHolder {

    private val healthyByConfig = mutableMapOf<String, Boolean>()

    /**
     * Returns true for a new config, a flip between healthy and unhealthy, or a DISABLED event for
     * a tracked config. Any type other than SUCCESS or DISABLED counts as unhealthy.
     */
    override fun update(featureEvent: FeatureEvent): Boolean {
        val config = featureEvent.attributes["config"]
            ?: throw IllegalArgumentException("missing config type (global or custom)")

        if (featureEvent.featureEventType == DISABLED) {
            return healthyByConfig.remove(config) != null
        }

        val healthy = featureEvent.featureEventType == SUCCESS

        val wasHealthy = healthyByConfig.put(config, healthy)
        return wasHealthy == null || (wasHealthy != healthy)
    }

    /**
     * With no configs tracked, this returns true.
     */
    override fun isHealthy(): Boolean {
        return healthyByConfig.values.all { healthy -> healthy }
    }

    fun getStatusesByDomainId(): Map<Long, Boolean> {
        // When two configs map to the same domain id, the one inserted later wins.
        return healthyByConfig.mapKeys { (config, _) -> getDomainIdFromConfig(config) }
    }

    override fun cleanUp() {
        healthyByConfig.clear()
    }
}
