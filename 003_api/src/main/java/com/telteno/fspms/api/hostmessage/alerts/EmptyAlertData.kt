/*
 * Alert payload with no data of its own; it is open so subclasses inherit the no-op getFields.
 */
package com.telteno.fspms.api.hostmessage.alerts

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.telteno.fspms.api.search.SolrDocumentBuilder

@JsonIgnoreProperties(ignoreUnknown = true)
open class EmptyAlertData: AlertData {

    override fun getFields(builder: SolrDocumentBuilder) {
    }

}
