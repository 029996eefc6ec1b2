/*
 * Describes a block caused by a triggered rule, read from JSON property names fixed by
 * @JsonProperty, so ruleGroupName fills groupName and SID fills sid. Only ruleName is non-null.
 * getMessageParams turns every value into text and uses valueOf to replace each missing one with
 * the NA resource string. getFields passes missing values to the builder unchanged as null.
 */
package com.telteno.fspms.api.hostmessage.alerts

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.telteno.common.util.ResourceUtils.getResourceString
import com.telteno.fspms.api.search.AlertField
import com.telteno.fspms.api.search.SolrDocumentBuilder

@JsonIgnoreProperties(ignoreUnknown = true)
class FwRuleTriggeredBlock(
        @JsonProperty("ruleName") val ruleName: String,
        @JsonProperty("ruleGroupName") val groupName: String?,
        @JsonProperty("layerName") val layerName: String?,
        @JsonProperty("ruleDirection") val direction: FwRuleDirection?,
        @JsonProperty("isLoopback") val loopback: Boolean?,
        @JsonProperty("ipProtocol") val ipProtocol: String?,
        @JsonProperty("localAddress") val localAddress: String?,
        @JsonProperty("remoteAddress") val remoteAddress: String?,
        @JsonProperty("localPort") val localPort: Int?,
        @JsonProperty("remotePort") val remotePort: Int?,
        @JsonProperty("application") val application: String?,
        @JsonProperty("SID") val sid: String?
) : AlertData {

    /**
     * The order differs from the constructor: direction comes second, ahead of groupName and
     * layerName. A null direction yields the NA string.
     */
    override fun getMessageParams(): Array<String> {
        return arrayOf(ruleName, valueOf(direction?.displayName),
                valueOf(groupName), valueOf(layerName), valueOf(loopback?.toString()),
                valueOf(ipProtocol), valueOf(localAddress), valueOf(remoteAddress),
                valueOf(localPort?.toString()), valueOf(remotePort?.toString()),
                valueOf(application), valueOf(sid)
        )
    }

    override fun getFields(builder: SolrDocumentBuilder) {
        builder.field(AlertField.RULE_NAME,ruleName)
        builder.field(AlertField.RULE_GROUP_NAME,groupName)
        builder.field(AlertField.LAYER_NAME,layerName)
        // Direction is indexed by its id, while messages use its displayName.
        builder.field(AlertField.RULE_DIRECTION,direction?.id)
        builder.field(AlertField.LOOPBACK,loopback?.toString())
        builder.field(AlertField.IP_PROTOCOL,ipProtocol)
        builder.field(AlertField.LOCAL_ADDRESS,localAddress)
        builder.field(AlertField.REMOTE_ADDRESS,remoteAddress)
        // Ports are stored as text, so 443 becomes "443"; a null port stays null.
        builder.field(AlertField.LOCAL_PORT,localPort?.toString())
        builder.field(AlertField.REMOTE_PORT,remotePort?.toString())
        builder.field(AlertField.APPLICATION,application)
        builder.field(AlertField.USER_SID,sid)
    }

    /**
     * Reads the fallback from AlertData's resources, the same lookup
     * ModifyingProtectedFileDeniedAlert uses.
     */
    private fun valueOf(value: String?): String =
            value ?: getResourceString(AlertData::class.java, "NA")
}
