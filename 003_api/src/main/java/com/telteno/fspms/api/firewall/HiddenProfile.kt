/*
 * Represents a profile as a table row whose name and only index value are profileId, and which
 * also writes itself to JSON; unknown JSON fields are ignored when reading.
 */
package com.telteno.fspms.api.firewall

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.common.json.util.JsonSerializable
import com.telteno.common.json.util.write
import com.telteno.fspms.api.policy.CosmosTableItem

@JsonIgnoreProperties(ignoreUnknown = true)
data class HiddenProfile(
    val enabled: Boolean,
    val profileId: String
) : CosmosTableItem(), JsonSerializable {

    override val indexValues: List<String>
        get() = listOf(profileId)

    override val name: String
        get() = profileId

    // Only enabled profiles are written, as the bare profile id
    override fun writeJson(json: JsonGenerator) {
        // A disabled profile writes nothing at all, so the generator receives no value for it.
        if (enabled) {
            json.write(profileId)
        }
    }

    override val columnVisualRepresentations: List<String> get() = listOf(
        enabled.toString(),
        profileId
    )
}
