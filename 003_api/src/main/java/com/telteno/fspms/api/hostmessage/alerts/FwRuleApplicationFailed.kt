/*
 * Holds the rule name, error and extra data for a failed rule application; all three are non-null
 * and each is written as a search field and as a message argument.
 */
package com.telteno.fspms.api.hostmessage.alerts

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.telteno.fspms.api.search.AlertField
import com.telteno.fspms.api.search.SolrDocumentBuilder

@JsonIgnoreProperties(ignoreUnknown = true)
data class FwRuleApplicationFailed(
        val ruleName: String,
        val error: String,
        val data: String) : AlertData {
    override fun getFields(builder: SolrDocumentBuilder) {
        builder.field(AlertField.RULE_NAME, ruleName)
        builder.field(AlertField.ERROR_INFO, error)
        builder.field(AlertField.DETAILS, data)
    }

    /**
     * The arguments follow constructor order.
     */
    override fun getMessageParams(): Array<String> {
        return arrayOf(ruleName,error,data)
    }

}
