/*
 * Pairs a JSON schema document with an etag string identifying its version.
 */
package com.telteno.fspms.hostinterface.extensions

import com.fasterxml.jackson.databind.JsonNode

data class VersionedCosmosSchema(
    val etag: String,
    val schema: JsonNode
)
