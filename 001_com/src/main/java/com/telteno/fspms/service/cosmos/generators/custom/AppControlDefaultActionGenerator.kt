/*
 * Writes the id of the default action of the active application control profile. It reads the
 * active profile id setting and parses each row of the profiles table from the JSON in its first
 * column. Rows that parse to null are skipped. It then writes the default action id of the profile
 * whose id matches.
 */
package com.telteno.fspms.service.cosmos.generators.custom

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.common.json.util.JsonUtils
import com.telteno.common.json.util.write
import com.telteno.fspms.api.appcontrol.AppControlProfile
import com.telteno.fspms.api.policy.CosmosEffectivePoliciesWrapper
import com.telteno.fspms.api.policy.PolicyExport
import com.telteno.fspms.service.cosmos.generators.SingleSourceGenerator

class AppControlDefaultActionGenerator :
    SingleSourceGenerator("windows.application_control.active_profile",
    "windows.application_control.default_action") {

    override fun writeValue(policyExport: PolicyExport, targetOid: String, json: JsonGenerator) {
        // Effective policies and default settings are both given to the wrapper that answers the
        // lookups below.
        val wrapper = CosmosEffectivePoliciesWrapper(
                policyExport.effectivePolicies, policyExport.defaultSettings)

        val activeProfileOid = "windows.application_control.active_profile"
        val activeProfileId = wrapper.getSetting(activeProfileOid)
        val profiles: Sequence<AppControlProfile> = wrapper.getTable(
            "windows.application_control.profiles"
        ).asSequence()
                .mapNotNull { JsonUtils.fromJson(it.value[0], AppControlProfile::class.java) }

        // first throws NoSuchElementException when no parsed profile has the active id, so nothing
        // is written then.
        val selectedProfile = profiles.first { it.id == activeProfileId.value }
        val action = selectedProfile.defaultAction
        json.write(action.id)
    }
}
