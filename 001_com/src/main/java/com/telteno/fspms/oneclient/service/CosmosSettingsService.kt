/*
 * Applies parsed settings to a host's domain policies, changing only values that differ from what
 * the host already inherits, and audits each change. applyChanges builds the change set through
 * getChanges and submits it as the system user when it is non-empty. Per-item audit records are
 * queued as after-commit callbacks rather than recorded immediately. The audit log is then written
 * from a later after-commit callback.
 */
package com.telteno.fspms.oneclient.service

import com.fasterxml.jackson.databind.JsonNode
import com.telteno.commons.java.spring.transaction.runAfterCommit
import com.telteno.fspms.api.domain.Host
import com.telteno.fspms.api.policy.ChangeDomainPolicies
import com.telteno.fspms.api.policy.PolicyService
import com.telteno.fspms.auth.AuthUtils
import com.telteno.fspms.service.policy.PolicyAuditLogger
import com.telteno.fspms.service.policy.PolicyItemAuditCollector
import com.telteno.fspms.service.policy.PolicySettingAuditCollector

import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

/**
 * Cosmos settings service
 */
@Service
@Transactional
class CosmosSettingsService(
    private val cosmosSettingsParser: CosmosSettingsParser,
    private val policyService: PolicyService
) {
    fun applyChanges(host: Host, settings: JsonNode) {
        val auditCollector = PolicySettingAuditCollector("setting")
        val policyAuditLogger = PolicyAuditLogger("local user", "audit.policy")
        // The collector is registered with the logger before getChanges fills it.
        policyAuditLogger.addPolicyChanges(auditCollector)
        getChanges(host.id, settings, auditCollector)
            .takeIf { !it.isEmpty }
            ?.run {
                // Runs only if at least one oid was set or reset. The change is applied with
                // system-user rights rather than the caller's.
                AuthUtils.runAsSystemUser<Throwable> {
                    policyService.change(this)
                }
            }
        // Registered after the per-item callbacks from getChanges, and registered even when no
        // change was applied.
        runAfterCommit {
            policyAuditLogger.logPolicyChanges()
        }
    }

    private fun getChanges(
        hostId: Long,
        settings: JsonNode,
        auditCollector: PolicyItemAuditCollector
    ): ChangeDomainPolicies {
        // Starts empty for this host and stays empty when parsing yields no policies. A validation
        // exception from the parser propagates out of applyChanges uncaught.
        val changeDomainPolicies = ChangeDomainPolicies.policiesOf(hostId)

        cosmosSettingsParser.parseSettings(settings)
            .takeIf { it.isNotEmpty() }
            ?.also { policies ->
                val effectivePolicies = policyService.getEffectiveDomainPolicies(hostId, *policies.keys.toTypedArray())
                policies
                    .forEach { (oid, value) ->
                        val setting = effectivePolicies.getSetting(oid)
                        val oldValue = setting.value
                        val inheritedValue = setting.inheritedValue

                        when {
                            // Example: with inherited "1", a host override of "0" and a new value
                            // of "1", the override is reset and "0" to "1" is audited. If the
                            // value is already inherited, nothing is changed or audited.
                            inheritedValue == value -> {
                                //If this is inherited from upper domain -> remove
                                if (!setting.isValueInherited) {
                                    changeDomainPolicies.resetSettingValue(oid)
                                    runAfterCommit {
                                        auditCollector.addItemChange(
                                            hostId,
                                            oid,
                                            oldValue,
                                            inheritedValue
                                        )
                                    }
                                }
                            }
                            else -> {
                                // Any value different from the inherited one is stored as an
                                // explicit override, with oldValue recorded as the audit's
                                // previous value.
                                changeDomainPolicies.setSettingValue(oid, value)
                                runAfterCommit {
                                    auditCollector.addItemChange(hostId, oid, oldValue, value)
                                }
                            }
                        }
                    }
            }
        return changeDomainPolicies
    }
}
