package com.telteno.fspm.policy.file;

import com.telteno.fspm.policy.PolicyTableRow;

/**
 * Decides which rows of a table are written into a policy file.
 */
public interface PolicyTableRowFilter {

    boolean include(PolicyTableRow row);
}
