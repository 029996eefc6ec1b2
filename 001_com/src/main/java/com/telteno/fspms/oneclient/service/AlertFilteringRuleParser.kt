/*
 * Turns a default setting that holds an array of plain values into an array of alert filtering
 * rule JSON objects. Each rule takes one element's text, the first argument true and the next
 * three null, so ["a","b"] becomes two rule objects.
 */
package com.telteno.fspms.oneclient.service

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.telteno.common.json.util.JsonUtils
import com.telteno.fspms.api.hostmessage.AlertFilteringRule

internal class AlertFilteringRuleParser : DefaultSettingParser() {

    override fun getDefaultValue(settingNode: JsonNode): ArrayNode? {
        val defaultValue = super.getDefaultValue(settingNode) as ArrayNode?
        if (defaultValue == null) {
            // A missing default stays null rather than becoming an empty array.
            return null
        } else {
            val resultingArray = JsonUtils.objectMapper().createArrayNode()

            (0 until defaultValue.size())
                    .map { defaultValue[it] }
                    .map { AlertFilteringRule(true, null, null, null, it.asText()) }
                    .map { JsonUtils.objectMapper().readTree(JsonUtils.toJson(it)) }
                    .forEach { resultingArray.add(it) }

            return resultingArray
        }
    }
}
