/*
 * Records one policy item change as an audited value change with its domain id, OID and the string
 * forms of old and new values; a null item is written as the text null.
 */
package com.telteno.fspms.service.policy;

import com.google.common.collect.ImmutableMap;

/**
 * Helper class for collecting audit changes
 */
public class PolicyItemAuditCollector extends PolicyAuditCollector {

    public PolicyItemAuditCollector(String name) {
        super(name);
    }

    public void addItemChange(long domainId, String oid, Object oldItem, Object newItem) {
        auditValueChange(ImmutableMap.of("domainId", domainId,
                            "OID", oid,
                            "oldValue", String.valueOf(oldItem),
                            "newValue", String.valueOf(newItem)));
    }
}
