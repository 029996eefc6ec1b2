/*
 * Holds an operation, path and hash read from JSON, each of which may be null.
 */
package com.telteno.fspms.api.hostmessage.alerts

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
data class Accessor(
    val operation: Operation?,
    val path: String?,
    val hash: String?,
)
