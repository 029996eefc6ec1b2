/*
 * Records which username acted and at what Long time, serialized to JSON as "username" and "time".
 */
package com.telteno.fspms.api.policy

import com.fasterxml.jackson.annotation.JsonProperty

import java.io.Serializable

data class PolicyAuditItem(
    @JsonProperty("username") val username: String,
    @JsonProperty("time") val time: Long
) : Serializable
