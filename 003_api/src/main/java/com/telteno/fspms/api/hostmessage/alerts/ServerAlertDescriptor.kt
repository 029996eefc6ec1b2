/*
 * Builds an alert on the server from a severity, an alert id and string parameters. Severity
 * defaults to SECURITY_ALERT. The parameter list serves both as the DETAILS search field and as
 * the message parameters. writeJson adds nothing to the output.
 */
package com.telteno.fspms.api.hostmessage.alerts

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.common.json.util.JsonSerializable
import com.telteno.fspms.api.hostmessage.Severity
import com.telteno.fspms.api.search.AlertField
import com.telteno.fspms.api.search.SolrDocumentBuilder

open class ServerAlertDescriptor(
    val severity: Severity = Severity.SECURITY_ALERT,
    val alertOid: String,
    val params: List<String>
) : AlertData, JsonSerializable {

    constructor(severity: Severity, alertOid: String, vararg messageParams: String) : this(severity, alertOid, messageParams.toList())

    /**
     * Named arguments skip severity, so the default applies: ServerAlertDescriptor("x", "a") gets
     * SECURITY_ALERT and params ["a"].
     */
    constructor(alertOid: String, vararg messageParams: String) : this(alertOid = alertOid, params = messageParams.toList())


    override fun getFields(builder: SolrDocumentBuilder) {
        builder.field(AlertField.DETAILS, params)
    }

    override fun getMessageParams(): Array<String> {
        // Returns a new array on each call, in list order.
        return params.toTypedArray()
    }

    override fun writeJson(json: JsonGenerator) {
        // Nothing is written for this descriptor
    }
}
