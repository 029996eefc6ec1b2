/*
 * Holds an ordered list of audit records, each an immutable field-to-value map, under a name that
 * PolicyAuditLogger prints as the record type. Subclasses add records through auditValueChange,
 * and getAuditValueChanges returns the live list.
 */
package com.telteno.fspms.service.policy;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.List;

public class PolicyAuditCollector {
    private final List<ImmutableMap<String, Object>> auditValueChanges = new ArrayList<>();
    private final String name;

    public PolicyAuditCollector(String name) {
        this.name = name;
    }

    protected void auditValueChange(ImmutableMap<String, Object> change) {
        auditValueChanges.add(change);
    }

    public List<ImmutableMap<String, Object>> getAuditValueChanges() {
        return auditValueChanges;
    }

    public boolean isEmpty() {
        return auditValueChanges.isEmpty();
    }

    public String getName() {
        return name;
    }
}
