package com.telteno.fspms.service.policy;

import com.telteno.fspms.api.policy.PolicyUtils;

public class PolicySettingAuditCollector extends PolicyItemAuditCollector {

    public PolicySettingAuditCollector(String name) {
        super(name);
    }

    @Override
    public void addItemChange(final long domainId, final String oid, final Object oldItem, final Object newItem) {
        // Both sides pass through the filter, so the password never reaches the audit log.
        super.addItemChange(domainId, oid, filterValue(oid, oldItem), filterValue(oid, newItem));
    }

    /**
     * Removes password from policy change details
     *
     * @param oid settings oid
     * @param oldItem item value
     * @return the value, with the password replaced by its representation
     */
    private static Object filterValue(String oid, Object oldItem) {
        // Only non-null values of this single OID are masked; every other value passes through
        // unchanged.
        return oldItem != null && "1.3.6.1.4.1.2213.11.1.13.12".equals(oid) ? PolicyUtils.getPasswordRepresentation(oldItem.toString()) : oldItem;
    }
}
