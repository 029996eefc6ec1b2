/*
 * Health flag for one feature type; Jackson builds it through the annotated constructor.
 */
package com.telteno.fspms.api.monitoring.feature

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

import java.io.Serializable

class FeatureStatus @JsonCreator constructor(@JsonProperty val featureType: FeatureType, @JsonProperty val healthy: Boolean) : Serializable
