package com.telteno.fspms.api.policy;

import com.telteno.fspms.api.mib.TableMibNode;

/**
 * Interface for transforming SNMP policy data into {@link PolicyTable}
 */
public interface PolicyTableGenerator {

    /**
     * <p>Returns generated {@link PolicyTable}</p>
     *
     * <p>If <code>policies</code> is not used, and <code>tableNode</code> != null, the table restrictions must be generated.</p>
     *
     * <p>Otherwise the table semantics must be generated.</p>
     *
     * @param policies snmp data available for generator. Before usage it must be checked for null
     * @param tableNode is a MIB representation of the table being generated. Before usage it must be checked for null
     */
    PolicyTable createPolicyTable(MibEffectivePoliciesWrapper policies, TableMibNode tableNode);

    /**
     * @see #createPolicyTable(MibEffectivePoliciesWrapper, TableMibNode)
     */
    default PolicyTable createPolicyTable() {
        // Passing null for both arguments selects the no-data path in which the implementation
        // generates the table semantics; implementations must therefore accept nulls.
        return createPolicyTable(null, null);
    }
}
