@file:JvmName("RdrIncidentQueryServiceKt")

package com.telteno.fspms.service.rdr

/** Latency to safeguard expire time. */
const val MAX_LATENCY_SECS: Int = 30
