/*
 * Holds an alert read from JSON about an on-demand scan error: the scanned object (type and
 * reference) and the engine (id, name, error). Both parts and all their values may be null, and
 * unknown JSON properties are ignored. The same five values, in the same order, become the message
 * parameters and the search fields. The object type is the enum name in lower case, so FILE
 * becomes "file".
 */
package com.telteno.fspms.api.hostmessage.alerts

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.telteno.fspms.api.search.AlertField
import com.telteno.fspms.api.search.SolrDocumentBuilder
import java.util.Locale

@JsonIgnoreProperties(ignoreUnknown = true)
class OnDemandScannerError(
    @JsonProperty("object") val objectInfo: ErrorObjectInfo?,
    @JsonProperty("engine") val engineInfo: ErrorEngineInfo?
) : AlertData {

    /**
     * Nulls stay in the array, one per position, so readers always get five entries: type,
     * reference, engine id, name, error.
     */
    override fun getMessageParams() = arrayOf(
        objectInfo?.type?.name?.toLowerCase(Locale.ROOT),
        objectInfo?.reference, engineInfo?.id, engineInfo?.name, engineInfo?.error)


    override fun getFields(builder: SolrDocumentBuilder) {
        // Unlike getMessageParams, a missing value here is written as an empty string rather than
        // null.
        builder.field(AlertField.OBJECT_TYPE, objectInfo?.type?.name?.toLowerCase(Locale.ROOT) ?: "")
        builder.field(AlertField.OBJECT_REFERENCE, objectInfo?.reference ?: "")
        builder.field(AlertField.ENGINE_ID, engineInfo?.id ?: "")
        builder.field(AlertField.ENGINE_NAME, engineInfo?.name ?: "")
        builder.field(AlertField.ENGINE_ERROR, engineInfo?.error ?: "")
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    data class ErrorObjectInfo(
        @JsonProperty("type") val type: ErrorObjectType?,
        @JsonProperty("reference") val reference: String?
    )
    @JsonIgnoreProperties(ignoreUnknown = true)
    data class ErrorEngineInfo(
        @JsonProperty("id") val id: String?,
        @JsonProperty("name") val name: String?,
        @JsonProperty("error") val error: String?
    )

    enum class ErrorObjectType {
        FILE, SYSTEM
    }
}
