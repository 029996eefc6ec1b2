package com.telteno.fspms.api.policy;

import com.telteno.fspm.policy.file.PolicyTableRowFilter;

/**
 * Used to filter table rows which are to be excluded
 * from writing to component policy file.
 */
public interface PolicyTableRowFilterFactory {
    /**
     * Creates table row filter for given domain ID.
     * 
     * @param domainId Domain ID.
     * 
     * @return <code>PolicyTableRowFilter</code> implementation based on given domain.
     */
    PolicyTableRowFilter createRowFilter(long domainId);
}
