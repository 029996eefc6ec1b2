/*
 * Writes one field of an Exchange notification template into each target setting. writeValue reads
 * the message id from the source setting. It then parses every row of the message-templates table
 * from the JSON in its first column. The field to write is named by the last dot-separated segment
 * of the target OID. getFieldById returns that field of the template matching the id.
 */
package com.telteno.fspms.service.cosmos.generators.custom

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.common.json.util.JsonUtils
import com.telteno.common.json.util.write
import com.telteno.common.lang.resolveEnumQuietly
import com.telteno.fspms.api.ess.NotificationField
import com.telteno.fspms.api.ess.NotificationTemplate
import com.telteno.fspms.api.ess.getFieldById
import com.telteno.fspms.api.policy.CosmosEffectivePoliciesWrapper
import com.telteno.fspms.api.policy.PolicyExport
import com.telteno.fspms.service.cosmos.generators.SingleSourceGenerator

class EssNotificationGenerator(sourceSetting : String, vararg targetOids : String) : SingleSourceGenerator(sourceSetting, targetOids.toSet()) {
    override fun writeValue(policyExport: PolicyExport, targetOid: String, json: JsonGenerator) {
        val policies = CosmosEffectivePoliciesWrapper(policyExport.effectivePolicies, policyExport.defaultSettings)
        // The !! throws if the source setting has no value, so it must be set before export.
        val messageId = policies.getSetting(sourceOid).value!!
        val notificationTable = policies.getTable("windows.microsoft.exchange.general.message_templates")
        val notifications = notificationTable.entries.mapNotNull {
            val serializedObject = it.value[0] as String
            return@mapNotNull JsonUtils.fromJson(serializedObject, NotificationTemplate::class.java)
        }
        // For a target such as "x.y.body" the segment is "body"; BODY is passed as the default
        // constant.
        val param = resolveEnumQuietly(targetOid.substringAfterLast("."), NotificationField::class.java,
                NotificationField.BODY)
        json.write(getFieldById(messageId, notifications, param))
    }
}
