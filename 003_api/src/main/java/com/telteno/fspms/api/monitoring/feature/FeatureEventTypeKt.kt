/*
 * Maps a string to a FeatureEventType through the shared resolveEnum helper.
 */
@file:JvmName("FeatureEventTypeKt")

package com.telteno.fspms.api.monitoring.feature

import com.telteno.common.lang.resolveEnum

fun resolveFeatureEventType(id: String): FeatureEventType = id.resolveEnum(FeatureEventType::class.java)
