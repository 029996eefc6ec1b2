/*
 * Serializable record of one feature event: its time, feature, outcome and extra string
 * attributes.
 */
package com.telteno.fspms.api.monitoring.feature

import java.io.Serializable

data class FeatureEvent(
    val timestamp: Long,
    val featureType: FeatureType,
    val featureEventType: FeatureEventType,
    val attributes: Map<String, String>
) : Serializable {
    /**
     * Builds the event with no attributes.
     */
    constructor(timestamp: Long, featureType: FeatureType, featureEventType: FeatureEventType) : this(timestamp, featureType, featureEventType, emptyMap())
}
