/*
 * Produces a PolicyTableRowFilter for the given domain id.
 */
package com.telteno.fspms.api.policy;

public interface PolicyTableRowFilterFactory {

    PolicyTableRowFilter createRowFilter(long domainId);

}
