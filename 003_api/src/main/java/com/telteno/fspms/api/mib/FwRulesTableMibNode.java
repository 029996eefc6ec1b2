package com.telteno.fspms.api.mib;

import com.telteno.common.util.IntList;
import com.telteno.fspms.api.policy.PolicyTable;

import java.util.List;
import java.util.Objects;

/**
 * Firewall rules table. In the root domain its default rows are the domain's own rows, elsewhere
 * they are inherited, so it keeps a default policy for each case.
 */
public final class FwRulesTableMibNode extends TableMibNode {

    private final PolicyTable rootDomainDefaultPolicy;

    FwRulesTableMibNode(String oid, String name, IntList indexColumns, List<ColumnMibNode> columnNodes,
                        PolicyTable rootDomainDefaultPolicy, PolicyTable defaultPolicy, List<String> rowDefaults) {
        super(oid, name, indexColumns, columnNodes, defaultPolicy, rowDefaults);
        this.rootDomainDefaultPolicy = rootDomainDefaultPolicy;
    }

    @Override
    public PolicyTable getDefaultPolicy(boolean rootDomain) {
        // Only the root domain uses its own default; every other domain gets the inherited default
        // held by the superclass.
        return rootDomain ? rootDomainDefaultPolicy : super.getDefaultPolicy(false);
    }

    @Override
    public boolean equals(Object o) {
        // The cast cannot fail, because super.equals already returns false for any other class.
        return super.equals(o) && Objects.equals(rootDomainDefaultPolicy, ((FwRulesTableMibNode) o).rootDomainDefaultPolicy);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), rootDomainDefaultPolicy);
    }
}
