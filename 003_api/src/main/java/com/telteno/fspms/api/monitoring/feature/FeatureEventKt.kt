/*
 * Turns a generic PmsEvent into a typed FeatureEvent by reading two reserved attributes as the
 * feature type and the event type.
 */
@file:JvmName("FeatureEventKt")

package com.telteno.fspms.api.monitoring.feature

import com.telteno.fspms.api.monitoring.eventlog.PmsEvent

const val FEATURE_TYPE_ATTRIBUTE = "feature_type"

const val FEATURE_EVENT_TYPE_ATTRIBUTE = "feature_event_type"

val PmsEvent.featureType: FeatureType
    get() = resolveFeatureType(getMandatoryAttribute(FEATURE_TYPE_ATTRIBUTE))

val PmsEvent.featureEventType: FeatureEventType
    get() = resolveFeatureEventType(getMandatoryAttribute(FEATURE_EVENT_TYPE_ATTRIBUTE))

fun createFeatureEvent(pmsEvent: PmsEvent): FeatureEvent {
    val featureType = pmsEvent.featureType
    val featureEventType = pmsEvent.featureEventType

    // The reserved keys are dropped because they become typed fields, so {feature_type,
    // feature_event_type, host=x} leaves only host=x.
    val attributes = pmsEvent.attributes.minus(arrayOf<String>(FEATURE_TYPE_ATTRIBUTE, FEATURE_EVENT_TYPE_ATTRIBUTE))
    return FeatureEvent(pmsEvent.timestamp, featureType, featureEventType, attributes)
}
