/*
 * Writes the Exchange scheduled scanning tasks as a JSON array built from the effective policies.
 * The message template and match list tables are parsed first. Each ScanningSettings cell of the
 * target table then writes itself with both of those lists available.
 */
package com.telteno.fspms.service.cosmos.generators.custom

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.common.json.util.JsonUtils
import com.telteno.fspms.api.ess.MatchListTemplate
import com.telteno.fspms.api.ess.NotificationTemplate
import com.telteno.fspms.api.ess.ScanningSettings
import com.telteno.fspms.api.policy.CosmosEffectivePoliciesWrapper
import com.telteno.fspms.api.policy.PolicyExport
import com.telteno.fspms.service.cosmos.generators.SingleSourceGenerator

class ExchangeScheduledTaskGenerator: SingleSourceGenerator("windows.microsoft.exchange.storage_protection.scheduled_scanning.scheduled_tasks") {
    override fun writeValue(policyExport: PolicyExport, targetOid: String, json: JsonGenerator) {
        // Effective policies and default settings are wrapped once, so all three table reads below
        // use the same view.
        val policies = CosmosEffectivePoliciesWrapper(policyExport.effectivePolicies, policyExport.defaultSettings)
        val messageTemplates = getTable("windows.microsoft.exchange.general.message_templates", NotificationTemplate::class.java, policies)
        val matchLists = getTable("windows.microsoft.exchange.general.match_lists", MatchListTemplate::class.java, policies)

        json.writeStartArray()
        // An empty or fully unparsable target table still yields an empty array "[]".
        getTable(targetOid, ScanningSettings::class.java, policies).forEach {
            it.writeJson(json, messageTemplates, matchLists)
        }
        json.writeEndArray()
    }

    // Parses every cell of the table as the given type, skipping cells that cannot be parsed
    private fun <T> getTable(oid: String, clazz: Class<T>, policies: CosmosEffectivePoliciesWrapper): List<T> =
        policies.getTable(oid).values.toList().flatten().mapNotNull { JsonUtils.fromJson(it, clazz) }
}
