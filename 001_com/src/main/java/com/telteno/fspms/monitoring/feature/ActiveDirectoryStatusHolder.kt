/*
 * Reports Active Directory as healthy when no event is held, or when the held event's failed
 * attribute parses as an empty JSON list of rule ids; a missing attribute throws.
 */
package com.telteno.fspms.monitoring.feature

import com.telteno.common.json.util.JsonUtils

class ActiveDirectoryStatusHolder : DefaultFeatureStatusHolder() {
    override fun isHealthy(): Boolean =
        if (lastEvent == null) {
            true
        } else {
            val failedRulesIds: String = lastEvent!!.attributes["failed"]!!
            val ids: List<Int> = JsonUtils.fromJsonToListOfType(failedRulesIds, Int::class.java)
            ids.isEmpty()
        }

}
