/*
 * Alert that quarantine storage holds too many items, carrying the item count and its threshold as
 * integers. Both values are turned into decimal strings for message parameters and index fields.
 */
package com.telteno.fspms.api.hostmessage.alerts.exchange

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.telteno.fspms.api.hostmessage.alerts.AlertData
import com.telteno.fspms.api.search.AlertField
import com.telteno.fspms.api.search.SolrDocumentBuilder

@JsonIgnoreProperties(ignoreUnknown = true)
data class QuarantineStorageItemsExceeded(
    val count: Int,
    val threshold: Int
) : AlertData {

    override fun getMessageParams(): Array<String> {
        return arrayOf(count.toString(), threshold.toString());
    }

    override fun getFields(builder: SolrDocumentBuilder) {
        builder.field(AlertField.QUARANTINE_STORAGE_ITEMS, count.toString())
        builder.field(AlertField.QUARANTINE_STORAGE_ITEMS_THRESHOLD, threshold.toString());
    }

    /**
     * Returns a constant whatever oid is passed, so every alert of this kind gets the same action
     * id.
     */
    override fun getActionId(oid: String): String {
        return "items_exceeded"
    }
}
