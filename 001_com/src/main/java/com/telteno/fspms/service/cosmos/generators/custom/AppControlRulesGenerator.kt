/*
 * Writes the rule list of the active application control profile as a JSON array. Profile
 * selection works like the default action generator: the active profile id setting is read,
 * profile rows are parsed from their first column, and the profile with the matching id is chosen.
 * Each rule becomes an object with id, enabled, name, description and action id. It also holds an
 * events array of event ids and a conditions array of operator/property/value objects.
 */
package com.telteno.fspms.service.cosmos.generators.custom

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.common.json.util.JsonUtils
import com.telteno.common.json.util.field
import com.telteno.common.json.util.write
import com.telteno.fspms.api.appcontrol.AppControlProfile
import com.telteno.fspms.api.appcontrol.AppControlRule
import com.telteno.fspms.api.appcontrol.RuleCondition
import com.telteno.fspms.api.appcontrol.RuleEvent
import com.telteno.fspms.api.policy.CosmosEffectivePoliciesWrapper
import com.telteno.fspms.api.policy.PolicyExport
import com.telteno.fspms.service.cosmos.generators.SingleSourceGenerator

class AppControlRulesGenerator :
    SingleSourceGenerator("windows.application_control.active_profile",
    "windows.application_control.rules") {

    override fun writeValue(policyExport: PolicyExport, targetOid: String, json: JsonGenerator) {
        val wrapper = CosmosEffectivePoliciesWrapper(
                policyExport.effectivePolicies, policyExport.defaultSettings)

        val activeProfileOid = "windows.application_control.active_profile"
        val activeProfileId = wrapper.getSetting(activeProfileOid)
        // mapNotNull drops rows whose JSON parses to null, so they can never be selected.
        val profiles: List<AppControlProfile> = wrapper.getTable(
            "windows.application_control.profiles"
        ).values.asSequence()
                .mapNotNull { JsonUtils.fromJson(it[0], AppControlProfile::class.java) }
                .toList()

        // Throws NoSuchElementException if no profile matches, which happens before the array is
        // opened.
        val selectedProfile = profiles.first { it.id == activeProfileId.value }

        // An empty rule list still writes [], so the target always gets an array once a profile is
        // found.
        json.writeStartArray()
        for (rule:AppControlRule in selectedProfile.rules) {
            json.writeStartObject()
                    json.field("id", rule.id)
                    json.field("enabled", rule.enabled)
                    json.field("name", rule.name)
                    json.field("description", rule.description)
                    json.field("action", rule.action.id)

                    // A field name must come right before the value it names, so writeFieldName
                    // and writeStartArray stay paired.
                    json.writeFieldName("events")
                    json.writeStartArray()
                        for (event:RuleEvent in rule.events) {
                            json.write(event.id)
                        }
                    json.writeEndArray();

                    json.writeFieldName("conditions")
                    json.writeStartArray()
                        // Each condition writes the ids of its operator and property enums, while
                        // its value is written as it stands.
                        for (condition:RuleCondition in rule.conditions) {
                            json.writeStartObject()
                                json.field("operator", condition.operator.id)
                                json.field("property", condition.property.id)
                                json.field("value", condition.value)
                            json.writeEndObject()
                        }
                    json.writeEndArray();
            // Every start call needs its matching end call, in reverse order, or the generator
            // produces malformed JSON.
            json.writeEndObject()
        }
        json.writeEndArray()

    }
}
