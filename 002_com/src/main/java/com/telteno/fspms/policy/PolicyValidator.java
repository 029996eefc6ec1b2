/*
 * Walks the MIB tree of each product against a domain's effective policies and throws
 * PolicyValidationException at the first invalid value. validate stores the domain ID and the
 * EffectivePolicies in fields. It then handles each company, keyed by OID, once, validating every
 * product of that company at a chosen MIB version. Recursion goes through processNode into leaves,
 * tables and subtrees. Leaf values are checked only under top-level branches 1 and 3, while table
 * cells are checked in every branch. Because the walk state lives in fields, each validate call
 * replaces the previous call's state.
 */
package com.telteno.fspms.policy;

import NortaZo.TelteNo.mib.MIB;
import NortaZo.TelteNo.mib.MIBCompany;
import NortaZo.TelteNo.mib.MIBLeaf;
import NortaZo.TelteNo.mib.MIBNode;
import NortaZo.TelteNo.mib.MIBProduct;
import NortaZo.TelteNo.mib.MIBTable;
import NortaZo.TelteNo.mib.MIBTableEntry;
import NortaZo.TelteNo.mib.MIBTree;
import NortaZo.TelteNo.policy.impl.PolicyRestriction;

import com.telteno.common.util.ResourceUtils;
import com.telteno.fspm.policy.DomainPolicies;
import com.telteno.fspm.policy.EffectivePolicies;
import com.telteno.fspm.policy.PolicyTable;
import com.telteno.fspm.policy.PolicyTableRow;
import com.telteno.fspm.policy.PolicyUtils;
import com.telteno.fspm.policy.ValueCheckResult;
import com.telteno.fspms.api.policy.PolicyValidationException;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PolicyValidator
{
    /**
     * Set on each validate call and attached to any exception raised during the walk.
     */
    private long domainId;
    private EffectivePolicies policies;

    private static final int SETTINGS_BRANCH_ID = 1;
    private static final int OPERATIONS_BRANCH_ID = 3;
    /**
     * Recomputed for each top-level child of a product and left unchanged while that child's whole
     * subtree is walked.
     */
    private boolean checkPolicyValues;

    public void validate(List<MIB> mibs, Map<String, Integer> productOidToProductVersionMap, long domainId, DomainPolicies domainPolicies) throws PolicyValidationException
    {
        this.domainId = domainId;
        policies = new EffectivePolicies(domainPolicies);

        validateObject(mibs, productOidToProductVersionMap);
    }

    private void validateObject(List<MIB> mibs, Map<String, Integer> productOidToProductVersionMap) throws PolicyValidationException
    {
        // Keyed by company OID, so several MIBs from one company trigger a single validateCompany
        // call, which itself loops over all of them.
        Set<String> processedCompanies = new HashSet<String>(2);
        for (MIB mib : mibs)
        {
            MIBCompany companyMibNode = mib.getCompany();
            String companyOid = companyMibNode.getOid();
            if (!processedCompanies.contains(companyOid))
            {
                validateCompany(mibs, productOidToProductVersionMap, companyMibNode);
                processedCompanies.add(companyOid);
            }
        }
    }

    private void validateCompany(List<MIB> mibs, Map<String, Integer> productOidToProductVersionMap, MIBCompany companyMibNode) throws PolicyValidationException
    {
        for (MIB mib : mibs)
        {
            // Matches by company ID, so every MIB belonging to this company is validated in this
            // loop.
            if (mib.getCompany().getId() == companyMibNode.getId())
            {
                MIBProduct product = mib.getCompany().getProduct();

                // try get known product version from map
                Integer mibVersionObj = productOidToProductVersionMap.get(product.getOid());
                int mibVersion = (mibVersionObj != null ? mibVersionObj : -1);

                // if known product version is unspecified or newer than the latest MIB version then use the latest one
                if (mibVersion == -1 || mibVersion > mib.getLatestVersion())
                {
                    mibVersion = mib.getLatestVersion();
                }

                validateProduct(product, mibVersion);
            }
        }
    }

    private void validateProduct(MIBProduct mibProduct, int mibVersion) throws PolicyValidationException
    {
        int childCount = mibProduct.getChildrenNumber(mibVersion);
        for (int i=0; i<childCount; i++)
        {
            MIBNode childNode = mibProduct.getChildAt(i, mibVersion);

            long childNodeId = childNode.getId();
            // Only the settings branch (1) and the operations branch (3) get leaf value checks.
            checkPolicyValues = childNodeId == SETTINGS_BRANCH_ID || childNodeId == OPERATIONS_BRANCH_ID;

            processNode(childNode, mibVersion);
        }
    }

    private void processNode(MIBNode mibNode, int mibVersion) throws PolicyValidationException
    {
        if (mibNode instanceof MIBLeaf)
        {
            processLeaf((MIBLeaf)mibNode, mibVersion);
        }
        else if (mibNode instanceof MIBTable)
        {
            validateTable((MIBTable)mibNode, mibVersion);
        }
        else
        {
            // Any node that is neither a leaf nor a table is cast to MIBTree.
            validateTree((MIBTree)mibNode, mibVersion);
        }
    }

    private void processLeaf(MIBLeaf leaf, int mibVersion) throws PolicyValidationException
    {
        String value = getLeafValue(leaf);
        checkLeaf(leaf, mibVersion, value);
    }

    private String getLeafValue(MIBLeaf leaf)
    {
        return policies.getLeafSetting(leaf);
    }

    private void checkLeaf(MIBLeaf leafMibNode, int mibVersion, String value) throws PolicyValidationException
    {
        if (checkPolicyValues)
        {
            // Finality and the version-specific restriction feed into one check. Any result other
            // than VALID_VALUE stops the whole validation, with a message looked up by the
            // result's name.
            boolean finalValue = policies.isFinal(leafMibNode);
            PolicyRestriction restriction = policies.getRestriction(leafMibNode, mibVersion);
            ValueCheckResult checkResult = PolicyUtils.checkValueAndRestrictions(leafMibNode, value, restriction, finalValue);
            if (checkResult != ValueCheckResult.VALID_VALUE)
            {
                throw new PolicyValidationException(ResourceUtils.getResourceString(checkResult.name()), domainId, leafMibNode.getOid(), mibVersion);
            }
        }
    }

    private void validateTable(MIBTable tableMibNode, int mibVersion) throws PolicyValidationException
    {
        // Column leaves are resolved once per table, in column order, so value i of every row is
        // checked against column i.
        PolicyTable table = policies.getTable(tableMibNode, mibVersion);
        MIBTableEntry tableEntry = tableMibNode.getEntry(mibVersion);
        int columnCount = tableEntry.getChildrenNumber(mibVersion);
        MIBLeaf[] columnNodes = new MIBLeaf[columnCount];
        for (int i = 0; i < columnCount; i++)
        {
            columnNodes[i] = (MIBLeaf) tableEntry.getChildAt(i, mibVersion);
        }

        List<PolicyTableRow> rows = table.getRows();
        for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++)
        {
            PolicyTableRow row = rows.get(rowIndex);
            List<String> values = row.getValues();
            for (int i = 0; i < columnCount; i++)
            {
                MIBLeaf columnNode = columnNodes[i];
                // Each row must supply at least columnCount values; any values beyond that are not
                // checked.
                String cellValue = values.get(i);
                PolicyRestriction restriction = policies.getRestriction(columnNode, mibVersion);
                // Finality is taken from the table node, not from the column.
                ValueCheckResult checkResult = PolicyUtils.checkValueAndRestrictions(columnNode, cellValue, restriction, policies.isFinal(tableMibNode));
                if (checkResult != ValueCheckResult.VALID_VALUE)
                {
                    // The message key gets a "tableCell." prefix, and the error carries the table
                    // OID and the zero-based row index.
                    throw new PolicyValidationException(ResourceUtils.getResourceString("tableCell." + checkResult.name()), domainId, columnNode.getOid(),
                            mibVersion, tableMibNode.getOid(), rowIndex);
                }
            }
        }
    }

    private void validateTree(MIBTree mibTree, int mibVersion) throws PolicyValidationException
    {
        int childCount = mibTree.getChildrenNumber(mibVersion);
        for (int i=0; i<childCount; i++)
        {
            MIBNode childNode = mibTree.getChildAt(i, mibVersion);
            processNode(childNode, mibVersion);
        }
    }
}
