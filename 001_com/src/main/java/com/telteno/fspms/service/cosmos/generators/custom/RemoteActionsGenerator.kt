/*
 * Builds a JSON object of pending remote actions from a policy export, with one entry per
 * operation keyed "id_" plus the operation id. writeValue first rules out initial policies and the
 * case where nothing is pending, then opens a single object. Three write overloads append entries
 * into that object in order: remote operations, filtered installation rows and quarantine rows.
 * Each entry wraps a named action object whose trigger and command_id are both the operation id.
 */
package com.telteno.fspms.service.cosmos.generators.custom

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.common.json.util.field
import com.telteno.common.json.util.rawField
import com.telteno.fspms.api.operations.Operation
import com.telteno.fspms.api.operations.RemoteOperationType
import com.telteno.fspms.api.policy.PolicyExport
import com.telteno.fspms.operations.OperationPolicyTableGenerator
import com.telteno.fspms.service.cosmos.generators.SettingGenerator
import com.telteno.fspms.service.installation.PolicyBasedInstallationsFilter

class RemoteActionsGenerator(targetOid: String = "windows.remote_actions_pending") : SettingGenerator(targetOid) {

    override fun writeValue(policyExport: PolicyExport, targetOid: String, json: JsonGenerator) {

        // For an initial policy nothing is written, not even an empty object.
        if (policyExport.isInitialPolicy)
            return

        val remoteOperations = getRemoteOperations(policyExport)
        val installationOperations = getInstallationOperations(policyExport)
        val installationOperationFilter = getInstallationOperationFilter(policyExport)
        val quarantineActions = getQuarantineActions(policyExport)

        // Nothing pending: write no value at all
        if (remoteOperations.isEmpty() && installationOperations?.isEmpty() != false && quarantineActions?.isEmpty() != false)
            // A missing table makes ?.isEmpty() yield null, and null != false is true, so an
            // absent table counts as empty just like an empty one.
            return

        json.writeStartObject()

        write(remoteOperations, json)

        if (installationOperations != null)
            write(installationOperations, installationOperationFilter, json)

        if (quarantineActions != null)
            write(quarantineActions, json)

        json.writeEndObject()
    }

    private fun getRemoteOperations(policyExport: PolicyExport): List<Operation> {
        // The as cast throws if the entry is absent or is not an OperationPolicyTableGenerator.
        return (policyExport.oidToPolicyTableGeneratorMap["1.3.6.1.4.1.2213.11.3.100.10"] as OperationPolicyTableGenerator).operations
    }

    private fun getInstallationOperations(policyExport: PolicyExport): Map<String, MutableList<String>>? {
        return policyExport.domainPolicies.getTableRows("1.3.6.1.4.1.2213.11.3.20.1.1")
    }

    private fun getInstallationOperationFilter(policyExport: PolicyExport): PolicyBasedInstallationsFilter {
        // The filter is fetched and cast even when the installation table is null, so a missing or
        // mistyped filter throws regardless.
        return policyExport.oidToRowFilterMap["1.3.6.1.4.1.2213.11.3.20.1.1"] as PolicyBasedInstallationsFilter
    }

    private fun getQuarantineActions(policyExport: PolicyExport): Map<String, List<String>>? {
        return policyExport.domainPolicies.getTableRows("1.3.6.1.4.1.2213.12.1.240.200.210")
    }

    private fun write(operations: List<Operation>, json: JsonGenerator) {
        // Operations whose type OID matches no RemoteOperationType produce no entry at all.
        operations.forEach { operation ->
            RemoteOperationType.match(operation.typeOid).ifPresent {
                val operationId = operation.id

                json.writeFieldName("id_" + operationId)
                json.writeStartObject()
                json.writeFieldName(it.id)
                json.writeStartObject()

                json.field("trigger", operationId)
                json.field("command_id", operationId)

                val parametersOid = it.parametersOid
                // A type with a parameters OID writes just that one parameter as params, omitted
                // if absent. Otherwise only quarantine_action copies every parameter, and any
                // other type writes no params.
                if (parametersOid != null) {
                    operation.parameters[parametersOid]?.let { json.field("params", it) }
                } else if (it.id == "quarantine_action") {
                    json.writeFieldName("params")
                    json.writeStartObject()
                    // Each value goes through rawField rather than field, unlike the
                    // single-parameter branch above.
                    operation.parameters.forEach { key, value ->
                        json.rawField(key, value)
                    }
                    json.writeEndObject()
                }

                json.writeEndObject()
                json.writeEndObject()
            }
        }
    }

    // Row layout: [0] operation id, [1] package name (blank means uninstall)
    private fun write(installationOperations: Map<String, List<String>>, filter: PolicyBasedInstallationsFilter, json: JsonGenerator) {
        installationOperations.values.forEach {
            // Each row needs at least two entries, and toLong throws on a non-numeric id.
            val operationId = it[0].toLong()

            // Rows the filter rejects are skipped entirely, so no key is written for that id.
            if (filter.includeOperation(operationId)) {
                json.writeFieldName("id_" + operationId)
                json.writeStartObject()

                // For example, row ["42", ""] gives key id_42 holding an uninstall node, while
                // ["42", "pkg"] gives install_pm_package.
                val install = it[1].isNotBlank()
                val nodeId = if (install) "install_pm_package" else "uninstall"

                json.writeFieldName(nodeId)
                json.writeStartObject()
                json.field("trigger", operationId)
                json.field("command_id", operationId)
                json.writeEndObject()
                json.writeEndObject()
            }
        }
    }

    // Row layout: [0] infected file name, [1] infection name, [2] action ("1" = restore), [3] operation id
    private fun write(quarantineActions: Map<String, List<String>>, json: JsonGenerator) {
        quarantineActions.values.forEach {
            // Rows with fewer than four entries are skipped, since the operation id sits at index
            // 3.
            if (it.size > 3) {
                val operationId = it[3].toLong()

                json.writeFieldName("id_" + operationId)
                json.writeStartObject()
                json.writeFieldName("quarantine_action")
                json.writeStartObject()
                json.field("trigger", operationId)
                json.field("command_id", operationId)
                json.writeFieldName("params")
                json.writeStartObject()
                json.writeFieldName("task_list")
                json.writeStartArray()
                // task_list always holds exactly one task built from this row.
                json.writeStartObject()
                json.field("infection_name", it[1])
                json.field("infected_file_name", it[0])
                // Only the exact string "1" means restore; anything else, including "0" or blank,
                // becomes delete.
                json.field("action_type", if ("1" == it[2]) "restore" else "delete")
                json.writeEndObject()
                json.writeEndArray()
                json.writeEndObject()
                json.writeEndObject()
                json.writeEndObject()
            }
        }
    }
}
