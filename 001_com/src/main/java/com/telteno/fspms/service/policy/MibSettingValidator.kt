/*
 * Turns the validation results already stored on effective MIB policies into exceptions. The entry
 * point dispatches on node kind. For a single setting it checks the one result stored on the
 * setting. For a table it walks the client-only rows, matching cell results to columns by
 * position. The first result other than VALID_VALUE throws a PolicyValidationException that
 * carries the domain id, the OID and the MIB version, plus the table OID and row id for cells.
 * Message keys are the result name, prefixed with "tableCell." for cells.
 */
package com.telteno.fspms.service.policy

import com.telteno.common.util.IntList
import com.telteno.common.util.ResourceUtils
import com.telteno.fspms.api.mib.ColumnMibNode
import com.telteno.fspms.api.mib.MibNode
import com.telteno.fspms.api.mib.SettingMibNode
import com.telteno.fspms.api.mib.TableMibNode
import com.telteno.fspms.api.policy.MibEffectivePoliciesWrapper
import com.telteno.fspms.api.policy.PolicyTableRow
import com.telteno.fspms.api.policy.PolicyValidationException
import com.telteno.fspms.api.policy.PolicyValidationResult

class MibSettingValidator {

    /**
     * Only setting and table nodes are checked; any other node kind returns without error.
     */
    fun validate(
        node: MibNode,
        mibPolicies: MibEffectivePoliciesWrapper,
        mibVersion: Int,
    ) {
        if (node is SettingMibNode) {
            validateSetting(node, mibPolicies, mibVersion)
        } else if (node is TableMibNode) {
            validateTable(node, mibPolicies, mibVersion)
        }
    }

    fun validateSetting(
        node: SettingMibNode,
        mibPolicies: MibEffectivePoliciesWrapper,
        mibVersion: Int,
    ) {
        val setting = mibPolicies.getSetting(node)
        val validationResult = setting.validationResult
        // The result is read as stored on the effective setting; nothing is recomputed here.
        if (validationResult != PolicyValidationResult.VALID_VALUE) {
            throw PolicyValidationException(
                ResourceUtils.getDefaultResourceString(validationResult.name, node.name, setting),
                ResourceUtils.getResourceString(validationResult.name),
                validationResult,
                mibPolicies.domainPolicies.domainId,
                node.oid,
                mibVersion
            )
        }
    }

    fun validateTable(
        node: TableMibNode,
        mibPolicies: MibEffectivePoliciesWrapper,
        mibVersion: Int,
    ) {
        val table = mibPolicies.getClientOnlyTable(node)
        val columnNodes = node.columnNodes
        for (row in table) {
            val rowValidationResults = row.validationResults.get()
            // Index i addresses three things at once: the result list, the column node list and
            // the row's values, so all three must share column order.
            for ((i, validationResult) in rowValidationResults.withIndex()) {
                if (validationResult != PolicyValidationResult.VALID_VALUE) {
                    // Throws on the first invalid cell, so later cells and rows of the table are
                    // not reported.
                    throw PolicyValidationException(
                        ResourceUtils.getDefaultResourceString(
                            "tableCell.${validationResult.name}",
                            node.name,
                            getRowName(row, node.indexColumns),
                            (columnNodes[i] as ColumnMibNode).name,
                            row.getValue(i)
                        ),
                        ResourceUtils.getResourceString("tableCell.${validationResult.name}"),
                        validationResult,
                        mibPolicies.domainPolicies.domainId,
                        (columnNodes[i] as ColumnMibNode).oid,
                        mibVersion,
                        table.oid,
                        row.id
                    )
                }
            }
        }
    }

    /**
     * Joins the row's index column values, in indexColumns order, with ", " and writes a null
     * value as nothing. For index columns [0, 2] and values ["a", "x", null] the result is "a, ".
     * Position 0 is read unconditionally, so at least one index column is expected.
     */
    private fun getRowName(row: PolicyTableRow, indexColumns: IntList): String {
        val indexColumnCount = indexColumns.size
        val values = row.values

        val rowNameBuilder = StringBuilder()
        val firstIndexValue = values[indexColumns.getInt(0)]
        if (firstIndexValue != null) {
            rowNameBuilder.append(firstIndexValue)
        }
        for (indexNum in 1 until indexColumnCount) {
            rowNameBuilder.append(", ")
            val indexValue = values[indexColumns.getInt(indexNum)]
            if (indexValue != null) {
                rowNameBuilder.append(indexValue)
            }
        }
        // This only happens with a single index column whose value is null, since two or more
        // columns always add ", ". The row label then becomes one space.
        if (rowNameBuilder.isEmpty()) {
            rowNameBuilder.append(' ')
        }

        return rowNameBuilder.toString()
    }
}
