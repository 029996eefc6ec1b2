/*
 * Holds a note text with an optional author and time; @JvmOverloads lets Java callers omit the
 * trailing defaults.
 */
package com.telteno.fspms.api.policy

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

import java.io.Serializable

import kotlin.jvm.JvmOverloads

/**
 * Unknown JSON fields are skipped, so extra keys do not fail deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class SettingNote @JvmOverloads constructor(
    @JsonProperty("note") val note: String,
    @JsonProperty("username") val username: String? = null,
    @JsonProperty("time") val time: Long = 0
): Serializable
