/*
 * Maps a string to a FeatureType through the shared resolveEnum helper.
 */
@file:JvmName("FeatureTypeKt")

package com.telteno.fspms.api.monitoring.feature

import com.telteno.common.lang.resolveEnum

fun resolveFeatureType(id: String): FeatureType = id.resolveEnum(FeatureType::class.java)
