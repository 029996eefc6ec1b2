/*
 * Alert that quarantine storage has grown too large, carrying the size and its threshold as
 * integers. Both are rendered as decimal strings, for example 512 becomes "512", in message
 * parameters and index fields.
 */
package com.telteno.fspms.api.hostmessage.alerts.exchange

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.telteno.fspms.api.hostmessage.alerts.AlertData
import com.telteno.fspms.api.search.AlertField
import com.telteno.fspms.api.search.SolrDocumentBuilder

@JsonIgnoreProperties(ignoreUnknown = true)
data class QuarantineStorageSizeExceeded(
    val size: Int,
    val threshold: Int
) : AlertData {

    override fun getMessageParams(): Array<String> {
        return arrayOf(size.toString(), threshold.toString());
    }

    override fun getFields(builder: SolrDocumentBuilder) {
        builder.field(AlertField.QUARANTINE_STORAGE_SIZE, size.toString())
        builder.field(AlertField.QUARANTINE_STORAGE_SIZE_THRESHOLD, threshold.toString());
    }

    /**
     * Returns a constant and ignores oid, so all such alerts share one action id.
     */
    override fun getActionId(oid: String): String {
        return "size_exceeded"
    }
}
