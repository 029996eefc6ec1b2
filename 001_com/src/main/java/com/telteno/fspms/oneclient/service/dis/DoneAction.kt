/*
 * Holds one completed command as read from JSON with snake_case keys, such as command_id. Any JSON
 * fields not listed here are ignored when it is read.
 */
package com.telteno.fspms.oneclient.service.dis

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@SuppressWarnings("unused")
@JsonIgnoreProperties(ignoreUnknown = true)
internal data class DoneAction(
  @JsonProperty("command_id") val commandId: Long,
  @JsonProperty("instruction") val instruction: String,
  @JsonProperty("status") val status: String,
  @JsonProperty("task_status") val taskStatus: String
)
