/*
 * Reports an application-control rule error, made of a required rule id read from the JSON "ids"
 * key and optional error info, as index fields and message parameters.
 */
package com.telteno.fspms.api.hostmessage.alerts

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.telteno.fspms.api.search.AlertField
import com.telteno.fspms.api.search.SolrDocumentBuilder

@JsonIgnoreProperties(ignoreUnknown = true)
data class ApplicationControlError(
    @JsonProperty("ids", required = true) val id: RuleId,
    @JsonProperty("error") val errorInfo: ErrorInfo?
) : AlertData {

    override fun getFields(builder: SolrDocumentBuilder) {
        builder.field(AlertField.APP_CONTROL_RULE_NAME, id.ruleName)
        builder.field(AlertField.APP_CONTROL_RULE_ID, id.ruleId)
        builder.field(AlertField.ERROR_INFO, errorInfo?.message)
    }

    /**
     * A null ruleName or a missing error message becomes an empty string, so the array holds no
     * nulls.
     */
    override fun getMessageParams(): Array<String> =
        arrayOf(id.ruleName ?: "", id.ruleId, errorInfo?.message ?: "")

}
