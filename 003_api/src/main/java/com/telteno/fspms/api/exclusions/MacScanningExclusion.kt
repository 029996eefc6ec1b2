/*
 * Holds one exclusion entry keyed by a string identifier. It appears as a table row of enabled
 * flag, identifier and comments, and is written to JSON as the bare identifier.
 */
package com.telteno.fspms.api.exclusions

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.common.json.util.JsonSerializable
import com.telteno.common.json.util.write
import com.telteno.fspms.api.policy.CosmosTableItem

@JsonIgnoreProperties(ignoreUnknown = true)
data class MacScanningExclusion(
    val enabled: Boolean = true,
    val identifier: String,
    val comments: String = ""
) : CosmosTableItem(), JsonSerializable {

    override val name: String = identifier
    override val columnVisualRepresentations: List<String> = listOf(enabled.toString(), identifier, comments)

    override fun writeJson(json: JsonGenerator) {
        // A disabled entry emits no JSON token at all, not even null.
        if (enabled) json.write(identifier)
    }

    /**
     * Only delegates, so ordering is whatever CosmosTableItem defines.
     */
    override fun compareTo(other: CosmosTableItem): Int {
        return super.compareTo(other)
    }
}
