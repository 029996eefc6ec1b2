/*
 * Writes the host of the policy manager override address: the source value is split into host and
 * port, and only the host is emitted.
 */
package com.telteno.fspms.service.cosmos.generators.custom

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.common.json.util.write
import com.telteno.common.server.ServerAddressUtils
import com.telteno.fspms.api.policy.PolicyExport
import com.telteno.fspms.service.cosmos.generators.SingleSourceSettingGenerator

class PmsHostGenerator : SingleSourceSettingGenerator(
    "1.3.6.1.4.1.2213.11.1.14.4.2.1",
    "windows.policy_manager.override_address.host"
) {
    override fun writeValue(value: String, json: JsonGenerator, policyExport: PolicyExport) {
        json.write(ServerAddressUtils.extractHostAndPort(value).key)
    }
}
