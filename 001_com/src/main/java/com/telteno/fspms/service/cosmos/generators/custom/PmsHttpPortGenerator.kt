/*
 * Reads the same override address source as the host generator and emits only its port part,
 * written as a JSON number rather than a string.
 */
package com.telteno.fspms.service.cosmos.generators.custom

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.common.server.ServerAddressUtils
import com.telteno.fspms.api.policy.PolicyExport
import com.telteno.fspms.service.cosmos.generators.SingleSourceSettingGenerator

class PmsHttpPortGenerator : SingleSourceSettingGenerator(
    "1.3.6.1.4.1.2213.11.1.14.4.2.1",
    "windows.policy_manager.override_address.http_port"
) {
    override fun writeValue(value: String, json: JsonGenerator, policyExport: PolicyExport) {
        json.writeNumber(ServerAddressUtils.extractHostAndPort(value).value)
    }
}
