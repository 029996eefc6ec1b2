package com.telteno.fspms.api.policy;

import NortaZo.TelteNo.mib.MIB;
import NortaZo.TelteNo.mib.MIBLeaf;
import NortaZo.TelteNo.mib.MIBNode;
import NortaZo.TelteNo.mib.MIBTable;

import com.telteno.common.lang.FException;
import com.telteno.common.text.MessageFormatUtils;
import com.telteno.fspm.policy.EffectivePolicies;
import com.telteno.fspm.policy.PolicyTable;
import com.telteno.fspm.policy.PolicyTableRow;
import com.telteno.fspm.policy.PolicyUtils;

/**
 * Thrown on attempt to set invalid value for a leaf
 * or to add invalid row for a table.
 */
public class PolicyValidationException extends FException {
    /**
     * Class version.
     */
    private static final long serialVersionUID = 690412869348328186L;

    // Fields

    /**
     * Domain ID.
     */
    private final long domainId;

    /**
     * OID of the leaf for which the invalid value or invalid-valued table row
     * was attempted to be set.
     */
    private final String oid;

    /**
     * MIB document version related to the leaf which given value
     * is invalid for.
     */
    private final int mibVersion;

    /**
     * OID of the table for which we tried to set invalid row.
     * Used only in case of invalid rows for the table.
     */
    private final String tableOid;

    /**
     * Index of the row which was invalid.
     * Used only in case of invalid rows for the table.
     */
    private final int rowIndex;

    // Constructors

    /**
     * Creates a <code>PolicyValidationException</code> object for given value of specified MIB document version for given leaf from given domain.
     * 
     * @param message Message with explanation of the validation failure.
     * @param domainId ID of a domain for which the invalid value was set,
     * or for which the invalid table row was added.
     * @param oid OID of a leaf for which the value was set or a table containing the invalid row.
     * @param mibVersion Version of the MIB tree document for which the value is invalid.
     */
    public PolicyValidationException(String message,
                                     long domainId,
                                     String oid,
                                     int mibVersion) {
        // A null table OID and row index -1 mark the exception as one for a single leaf value.
        this(message, domainId, oid, mibVersion, null, -1);
    }

    /**
     * Creates a <code>PolicyValidationException</code> object for given table row of specified MIB document version for given leaf from given domain.
     * 
     * @param message Message with explanation of the validation failure.
     * @param domainId ID of a domain for which the invalid value was set,
     * or for which the invalid table row was added.
     * @param oid OID of a leaf for which the value was set or a table containing the invalid row.
     * @param mibVersion Version of the MIB tree document for which the value is invalid.
     * @param tableOid OID of the table for which we tried to set invalid row.
     * Used only in case of invalid rows for the table, <code>null</code> in other cases.
     * @param rowIndex Index of the row which was invalid.
     * Used only in case of invalid rows for the table, -1 in other cases.
     */
    public PolicyValidationException(String message,
                                     long domainId,
                                     String oid,
                                     int mibVersion,
                                     String tableOid,
                                     int rowIndex) {
        // The first argument is an empty string; the message text is passed as the second.
        super("", message);

        this.domainId = domainId;
        this.oid = oid;
        this.mibVersion = mibVersion;
        this.tableOid = tableOid;
        this.rowIndex = rowIndex;
    }

    // Methods: getters / setters

    /**
     * Gets ID of the domain for which the exception was thrown.
     * 
     * @return ID of the domain for which the exception was thrown.
     */
    public long getDomainId() { return domainId; }

    /**
     * Gets OID of the node which is related to the exception.
     * 
     * @return OID of the node which is related to the exception.
     */
    public String getOid() { return oid; }

    /**
     * Gets index of the row which is related to the exception.
     * 
     * @return Index of the row which is related to the exception.
     * Only valid for tables. Equals to -1 for leafs.
     */
    public int getRowIndex() { return rowIndex; }

    // Methods

    /**
     * Gets the full exception message in a localized way.
     * 
     * @param mib MIB database containing the Mib node.
     * @param effectivePolicies Effective policies used to resolve the offending value.
     * 
     * @return The full exception message in a localized way.
     */
    public String getLocalizedMessage(MIB mib, EffectivePolicies effectivePolicies) {
        // Stays empty when the node or the effective policies cannot give the offending value.
        String value = "";

        String nodeName = getNodeName(mib, oid);
        // The cast assumes the OID names a leaf; any other kind of node found here throws.
        MIBLeaf mibLeaf = mib != null ? (MIBLeaf)getMibNode(mib, oid) : null;

        // A table OID is set only by the six-argument constructor, so this branch is for row
        // errors.
        if (tableOid != null) {
            // The exception is for a table row.
            MIBTable tableMibNode = mib != null ? (MIBTable) (Object) getMibNode(mib, tableOid) : null;
            String tableNodeName = getNodeName(mib, tableOid);
            String rowName = "";

            if (tableMibNode != null) {
                PolicyTable table = effectivePolicies.getTable(tableMibNode, mibVersion);
                // rowIndex is assumed to be within the rows of the effective table;
                // effectivePolicies must not be null on this branch.
                PolicyTableRow policyTableRow = (PolicyTableRow) table.getRows().get(rowIndex);
                rowName = PolicyUtils.createPolicyTableRowName(policyTableRow, effectivePolicies, tableMibNode, mibVersion);
                
                if (mibLeaf != null) {
                    String cellValue =
                        (String) policyTableRow.getValues().get(
                            tableMibNode.getEntry(mibVersion).indexOf(mibLeaf, mibVersion));
                    
                    value = PolicyUtils.getValueVisualRepresentation(mibLeaf, cellValue, effectivePolicies, mibVersion);
                }
            }
            
            // The localized pattern gets four arguments for a row error: table, row, leaf name and
            // value.
            return MessageFormatUtils.formatPreservingQuotes(
                getLocalizedMessage(),
                new Object[] {tableNodeName, rowName, nodeName, value});
        }

        // The exception is for a leaf node.
        if (mibLeaf != null && effectivePolicies != null) {
            String field = effectivePolicies.getLeafSetting(mibLeaf);
            value = PolicyUtils.getValueVisualRepresentation(mibLeaf, field, effectivePolicies, mibVersion);
        }
        // A leaf error gives the pattern two arguments: node name and value.
        return MessageFormatUtils.formatPreservingQuotes(
            getLocalizedMessage(),
            new Object[] {nodeName, value});
    }

    /**
     * Gets the name of the node with given OID.
     * 
     * @param mib MIB database.
     * @param nodeOid OID of the node whose name we ask for.
     * 
     * @return The name of the node with given OID, or the OID itself if the node is not found.
     */
    private String getNodeName(MIB mib, String nodeOid) {
        MIBNode mibNode = (mib != null) ? getMibNode(mib, nodeOid) : null;
        // Falls back to the OID so the message still names something when the node is not found.
        return mibNode != null ? mibNode.getName() : nodeOid;
    }

    /**
     * Gets the MIB node with given OID.
     * 
     * @param mib MIB database contaning the node.
     * @param nodeOid OID of the Mib node we want to get.
     *
     * @return MIB node with the OID given.
     */
    private MIBNode getMibNode(MIB mib, String nodeOid) {
        // Uses the version stored in the exception first.
        MIBNode mibNode = mib.getNode(nodeOid, mibVersion);
        if (mibNode == null) {
            int lastVersionOfExistence = mib.getLastVersionOfExistence(nodeOid);
            // -1 means the node never existed in any version; otherwise the last version holding
            // it is used, so a node removed in a later version still resolves.
            if (lastVersionOfExistence != -1) {
                mibNode = mib.getNode(nodeOid, lastVersionOfExistence);
            }
        }
        return mibNode;
    }
}
