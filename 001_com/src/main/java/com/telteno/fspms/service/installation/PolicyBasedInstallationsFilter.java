package com.telteno.fspms.service.installation;

import com.telteno.fspms.api.policy.PolicyTableRow;
import com.telteno.fspms.api.policy.PolicyTableRowFilter;

import java.util.Set;

public final class PolicyBasedInstallationsFilter implements PolicyTableRowFilter {

    private final Set<Long> includedOperationIds;

    public PolicyBasedInstallationsFilter(final Set<Long> includedOperationIds) {
        this.includedOperationIds = includedOperationIds;
    }

    @Override
    public boolean include(PolicyTableRow row) {
        // The first column must hold the operation ID as digits; other text throws at runtime.
        final long operationId = Long.parseLong(row.getValues().get(0)); // 1st column of the table is the installation operation ID
        return includeOperation(operationId);
    }

    public boolean includeOperation(final long operationId) {
        // Long is boxed so it compares against Long values in the set.
        return includedOperationIds.contains(operationId);
    }
}
