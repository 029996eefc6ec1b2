/*
 * Wraps one text for an alert about incorrect admin credentials, and ignores unknown JSON keys
 * when it is read.
 */
package com.telteno.fspms.api.hostmessage.alerts.exchange

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.telteno.fspms.api.hostmessage.alerts.AlertData
import com.telteno.fspms.api.search.AlertField
import com.telteno.fspms.api.search.SolrDocumentBuilder

@JsonIgnoreProperties(ignoreUnknown = true)
data class IncorrectAdminCredentials(
    val message: String
) : AlertData {

    override fun getMessageParams(): Array<String> {
        return arrayOf(message);
    }

    /**
     * The same text serves as both the only message parameter and the DETAILS field.
     */
    override fun getFields(builder: SolrDocumentBuilder) {
        builder.field(AlertField.DETAILS, message)
    }
}
