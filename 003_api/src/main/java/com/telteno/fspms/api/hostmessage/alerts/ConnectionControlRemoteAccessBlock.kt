/*
 * Carries the process, user name and session id of a remote-access block alert. Template
 * parameters keep nulls as null, while search fields replace them with empty strings.
 */
package com.telteno.fspms.api.hostmessage.alerts

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.telteno.fspms.api.search.AlertField
import com.telteno.fspms.api.search.SolrDocumentBuilder

@JsonIgnoreProperties(ignoreUnknown = true)
data class ConnectionControlRemoteAccessBlock(
        val process: String?,
        val userName: String?,
        val sessionId: Int?
) : AlertData {

    /**
     * Positions 0 to 2 feed placeholders {0} to {2}. A null sessionId stays null, and 7 becomes
     * "7".
     */
    override fun getMessageParams() =
        arrayOf<String?>(process, userName, sessionId?.toString())

    override fun getFields(builder: SolrDocumentBuilder) {
        builder.field(AlertField.PROCESS, process ?: "")
        builder.field(AlertField.USER_NAME, userName ?: "")
        builder.field(AlertField.SESSION_ID, sessionId?.toString() ?: "")
    }
}
