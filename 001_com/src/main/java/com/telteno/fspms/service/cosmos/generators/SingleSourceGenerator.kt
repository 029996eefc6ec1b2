/*
 * Base for generators fed by exactly one source OID. The lock flag comes from that source's policy
 * regardless of which target is asked.
 */
package com.telteno.fspms.service.cosmos.generators

import com.telteno.fspms.api.policy.PolicyExport

abstract class SingleSourceGenerator(val sourceOid: String, targetOids: Set<String>) :
    SettingGenerator(targetOids, setOf(sourceOid)) {
    constructor(sourceOid: String, targetOid: String = sourceOid) : this(sourceOid, setOf(targetOid))

    override fun isLockedOnClient(policyExport: PolicyExport, targetOid: String): Boolean? {
        return policyExport.domainPolicies.getLockedOnClient(sourceOid)
    }
}
