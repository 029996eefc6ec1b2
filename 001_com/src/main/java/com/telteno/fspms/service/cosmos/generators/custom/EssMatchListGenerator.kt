/*
 * Writes the Exchange match-list filter that a setting selects. writeValue reads the list id from
 * the source setting. It then parses each row of the match-lists table from the JSON string in its
 * first column into a MatchListTemplate. getFilterById picks the filter for that id from the
 * parsed lists, and that filter is written as the value.
 */
package com.telteno.fspms.service.cosmos.generators.custom

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.common.json.util.JsonUtils
import com.telteno.common.json.util.write
import com.telteno.fspms.api.ess.MatchListTemplate
import com.telteno.fspms.api.ess.getFilterById
import com.telteno.fspms.api.policy.CosmosEffectivePoliciesWrapper
import com.telteno.fspms.api.policy.PolicyExport
import com.telteno.fspms.service.cosmos.generators.SingleSourceGenerator

class EssMatchListGenerator(sourceSetting : String) : SingleSourceGenerator(sourceSetting) {
    override fun writeValue(policyExport: PolicyExport, targetOid: String, json: JsonGenerator) {
        val policies = CosmosEffectivePoliciesWrapper(policyExport.effectivePolicies, policyExport.defaultSettings)
        val listId = policies.getSetting(sourceOid).value
        val essMatchListTable = policies.getTable("windows.microsoft.exchange.general.match_lists")

        // mapNotNull drops any row whose parse result is null, so such a row can never be picked.
        val matchLists = essMatchListTable.entries.mapNotNull {
            // The first column must hold a String; any other type fails the cast and stops the
            // export.
            val serializedObject = it.value[0] as String
            return@mapNotNull JsonUtils.fromJson(serializedObject, MatchListTemplate::class.java)
        }
        val root = getFilterById(listId, matchLists)
        json.write(root)
    }
}
