/*
 * Checks that every scheduled scanning task in the effective policies refers only to enabled
 * notification templates and to enabled match lists of a fitting type. validate reads three policy
 * tables, decodes each entry, and builds lists of allowed ids. It then runs the three private
 * reference checks on each task. If any task fails any check, the whole result is
 * INVALID_REFERENCE.
 */
package com.telteno.fspms.service.policy.tablevalidators

import com.telteno.common.json.util.JsonUtils
import com.telteno.fspms.api.ess.MatchListTemplate
import com.telteno.fspms.api.ess.MatchListType
import com.telteno.fspms.api.ess.NotificationTemplate
import com.telteno.fspms.api.ess.ScanningSettings
import com.telteno.fspms.api.policy.CosmosEffectivePoliciesWrapper
import com.telteno.fspms.api.policy.PolicyValidationResult
import com.telteno.fspms.service.policy.CustomCosmosValidator

class ScheduledTaskValidator : CustomCosmosValidator {

    override fun validate(cosmosPolicies: CosmosEffectivePoliciesWrapper): PolicyValidationResult {
        // Only the first value of each entry is decoded, and mapNotNull drops any entry whose
        // decoding returns null.
        val scheduledTasks = cosmosPolicies
            .getTable("windows.microsoft.exchange.storage_protection.scheduled_scanning.scheduled_tasks")
            .entries
            .mapNotNull { JsonUtils.fromJson(it.value[0], ScanningSettings::class.java) }

        val matchLists = cosmosPolicies.getTable("windows.microsoft.exchange.general.match_lists")
            .entries
            .mapNotNull { JsonUtils.fromJson(it.value[0], MatchListTemplate::class.java) }

        val activeMatchLists = matchLists
            .filter { it.enabled }

        // NOTHING-type lists are added to both the file and the keyword id lists, so such a list
        // may be referenced from either kind of field.
        val matchFileListIds = activeMatchLists
            .filter { it.type == MatchListType.FILE_PATTERNS || it.type == MatchListType.NOTHING }
            .map { it.id }

        val matchKeywordListIds = activeMatchLists
            .filter { it.type == MatchListType.KEYWORDS || it.type == MatchListType.NOTHING }
            .map { it.id }

        val messageTemplates = cosmosPolicies
            .getTable("windows.microsoft.exchange.general.message_templates")
            .entries
            .mapNotNull { JsonUtils.fromJson(it.value[0], NotificationTemplate::class.java) }

        // Disabled templates are left out here, so a task that names one fails
        // checkTemplateReferences.
        val activeTemplateIds = messageTemplates
            .filter { it.enabled }
            .map { it.id }

        // all returns true for an empty list, so a policy with no scheduled tasks is valid. The &&
        // chain stops at the first failing check.
        val hasValidReferences = scheduledTasks.all {
            checkTemplateReferences(it, activeTemplateIds) &&
                    checkFileListReferences(it, matchFileListIds) &&
                    checkKeywordListReferences(it, matchKeywordListIds)
        }

        return if (hasValidReferences) {
            PolicyValidationResult.VALID_VALUE
        } else {
            PolicyValidationResult.INVALID_REFERENCE
        }
    }


    private fun checkTemplateReferences(policyValue: ScanningSettings, activeTemplateIds: List<String>): Boolean {
        // containsAll ignores order and duplicates. For example, three fields all naming "t1" pass
        // if "t1" is one active id.
        return activeTemplateIds.containsAll(
            listOf(
                policyValue.virusScanning.replacementTemplate,
                policyValue.graywareScanning.replacementTemplate,
                policyValue.attachmentFiltering.replacementTemplate
            )
        )
    }

    /**
     * Each of these eight fields must match the id of an enabled FILE_PATTERNS or NOTHING list.
     */
    private fun checkFileListReferences(policyValue: ScanningSettings, activeMatchListIds: List<String>): Boolean {
        return activeMatchListIds.containsAll(
            listOf(
                policyValue.attachmentFiltering.included,
                policyValue.attachmentFiltering.excluded,
                policyValue.attachmentFiltering.doNotQuarantineTheseAttachments,
                policyValue.virusScanning.included,
                policyValue.virusScanning.excluded,
                policyValue.archiveProcessing.included,
                policyValue.archiveProcessing.excluded,
                policyValue.archiveProcessing.disallowedFiles
            )
        )
    }

    /**
     * Exclusion and do-not-quarantine fields must match the id of an enabled KEYWORDS or NOTHING
     * list.
     */
    private fun checkKeywordListReferences(policyValue: ScanningSettings, activeMatchListIds: List<String>): Boolean {
        return activeMatchListIds.containsAll(
            listOf(
                policyValue.virusScanning.exclusionList,
                policyValue.virusScanning.doNotQuarantineTheseInfections,
                policyValue.graywareScanning.exclusionList,
                policyValue.graywareScanning.doNotQuarantineTheseGrayware
            )
        )
    }
}
