/*
 * Holds a protected path and an action read from JSON, and turns them into message parameters, a
 * search index field and an action id.
 */
package com.telteno.fspms.api.hostmessage.alerts

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.telteno.common.util.ResourceUtils
import com.telteno.fspms.api.search.AlertField
import com.telteno.fspms.api.search.SolrDocumentBuilder

@JsonIgnoreProperties(ignoreUnknown = true)
class AccessingModifiedProtectedFileAlert(
    @JsonProperty("path") val path: String?,
    @JsonProperty("action") val action: String?,
) : AlertData {

    /**
     * A null path becomes the NA resource string and a null action an empty string; otherwise the
     * lowercased action is looked up as an optional resource.
     */
    override fun getMessageParams(): Array<String> {
        return arrayOf(
            path ?: ResourceUtils.getResourceString(AlertData::class.java, "NA"),
            if (action != null) ResourceUtils.getOptionalResourceString(action.lowercase()) else ""
        )
    }

    override fun getFields(builder: SolrDocumentBuilder) {
      builder.field(AlertField.PROTECTED_PATH, this.path)
    }

    /**
     * The oid is ignored; for example action "Blocked" gives "blocked", and null gives an empty
     * string.
     */
    override fun getActionId(oid: String): String = action?.lowercase() ?: ""
}
