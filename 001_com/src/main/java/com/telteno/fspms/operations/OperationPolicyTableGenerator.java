/*
 * Builds a policy table with four string columns whose client rows are the operations given at
 * construction, one row each, in list order: id, type OID, parameters text and result OID. The
 * policies and node arguments of createPolicyTable are not read. An empty list returns one shared
 * prebuilt table.
 */
package com.telteno.fspms.operations;

import com.telteno.fspms.api.mib.TableMibNode;
import com.telteno.fspms.api.operations.Operation;
import com.telteno.fspms.api.policy.MibEffectivePoliciesWrapper;
import com.telteno.fspms.api.policy.PolicySettingType;
import com.telteno.fspms.api.policy.PolicyTable;
import com.telteno.fspms.api.policy.PolicyTableColumn;
import com.telteno.fspms.api.policy.PolicyTableGenerator;
import com.telteno.fspms.api.policy.PolicyTableRow;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public final class OperationPolicyTableGenerator implements PolicyTableGenerator {

    /**
     * Fixed column definitions shared by every instance; their order must match the order of the
     * four row values built in createPolicyTable.
     */
    private static final List<PolicyTableColumn> columns = Arrays.asList(
            PolicyTableColumn.Builder.policyTableColumn().name("ID").type(PolicySettingType.STRING).oid("1.3.6.1.4.1.2213.11.3.100.10.1.10").build(),
            PolicyTableColumn.Builder.policyTableColumn().name("Type").type(PolicySettingType.STRING).oid("1.3.6.1.4.1.2213.11.3.100.10.1.20").build(),
            PolicyTableColumn.Builder.policyTableColumn().name("Parameters").type(PolicySettingType.STRING).oid("1.3.6.1.4.1.2213.11.3.100.10.1.30").build(),
            PolicyTableColumn.Builder.policyTableColumn().name("ResultRef").type(PolicySettingType.STRING).oid("1.3.6.1.4.1.2213.11.3.100.10.1.40").build());

    /**
     * Built once and returned by every generator whose list is empty, so callers of such
     * generators get the same table instance.
     */
    private static final PolicyTable emptyTable =
            PolicyTable.Builder.policyTable().columns(columns).clientRows(Collections.emptyList()).build();

    private final List<Operation> operations;

    public OperationPolicyTableGenerator(List<Operation> operations) {
        // The list is kept as passed, so a null list fails only later, when createPolicyTable
        // calls isEmpty.
        this.operations = operations;
    }

    public List<Operation> getOperations() {
        return operations;
    }

    @Override
    public PolicyTable createPolicyTable(MibEffectivePoliciesWrapper policies, TableMibNode node) {
        if (operations.isEmpty()) {
            return emptyTable;
        }
        // The id becomes text through Long.toString, so 42 gives "42"; the other three values pass
        // through as the operation returns them.
        return PolicyTable.Builder.policyTable().columns(columns).clientRows(operations.stream().map(o -> PolicyTableRow.Builder.policyTableRow(Long.toString(o.getId()), o.getTypeOid(), o.getParametersAsString(), o.getResultOid())).collect(Collectors.toList())).build();
    }
}
