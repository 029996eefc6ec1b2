package com.telteno.fspms.api.hostmessage.alerts

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Error reported by the host with an alert; only the message is read, other keys are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class ErrorInfo(@JsonProperty("message") val message: String?)
