/*
 * Alert data for web traffic scanning: the url and process path feed both the message parameters
 * and the search fields.
 */
package com.telteno.fspms.api.hostmessage.alerts

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.telteno.fspms.api.search.AlertField.*
import com.telteno.fspms.api.search.SolrDocumentBuilder

@JsonIgnoreProperties(ignoreUnknown = true)
data class WebTrafficScanningContentType(
        val url: String,
        val processPath: String,
        val ipAddress: String?
) : AlertData {


    override fun getMessageParams() = listOf(
            url,
            processPath
    ).toTypedArray()

    override fun getFields(builder: SolrDocumentBuilder) {
        builder.field(URL, url)
        builder.field(APP_PATH, processPath)
        // The IP address reaches only the search document, and only when present, so a null
        // address leaves out the field entirely.
        ipAddress?.let { builder.field(IP_ADDRESS, it) }
    }

}
