/*
 * Wraps one mailbox name, which is written by itself with no enclosing object and shown as a
 * single-column table row.
 */
package com.telteno.fspms.api.ess

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.common.json.util.JsonSerializable
import com.telteno.common.json.util.write
import com.telteno.fspms.api.policy.CosmosTableItem

data class EssMailbox(
    override val name: String
): CosmosTableItem(), JsonSerializable {

    override fun writeJson(json: JsonGenerator) {
        json.write(name)
    }

    override val columnVisualRepresentations: List<String> get() {
        return listOf(this.name)
    }
}
