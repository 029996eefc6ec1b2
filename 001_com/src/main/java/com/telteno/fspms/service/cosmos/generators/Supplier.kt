/*
 * Gives an override value for a target, or null for none.
 */
package com.telteno.fspms.service.cosmos.generators

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.fspms.api.policy.PolicyExport

interface Supplier {
    operator fun get(policyExport: PolicyExport, targetOid: String, json: JsonGenerator): String?
}
