/*
 * Reports a denied change to a protected path by a process. Messages replace missing values with
 * the NA resource string, while search fields receive them as they are.
 */
package com.telteno.fspms.api.hostmessage.alerts

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.telteno.common.util.ResourceUtils.getResourceString
import com.telteno.fspms.api.search.AlertField
import com.telteno.fspms.api.search.SolrDocumentBuilder

@JsonIgnoreProperties(ignoreUnknown = true)
class ModifyingProtectedFileDeniedAlert(
        @JsonProperty("path") val path: String?,
        @JsonProperty("processPath") val processPath: String?): AlertData {

    override fun getMessageParams(): Array<String> {
        return arrayOf(
                path ?: getResourceString(AlertData::class.java, "NA"),
                if (processPath != null)
                    "'$processPath' "
                else getResourceString(AlertData::class.java, "NA")
        )
    }

    override fun getFields(builder: SolrDocumentBuilder) {
        builder.field(AlertField.PROTECTED_PATH, path)
        builder.field(AlertField.APP_PATH, processPath)
    }

    /**
     * Ignores oid and always returns deny.
     */
    override fun getActionId(oid: String): String = "deny"
}
