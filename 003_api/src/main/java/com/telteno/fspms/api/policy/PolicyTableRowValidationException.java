/*
 * Policy validation failure for a whole table row that carries one result per cell. The first
 * result goes to the parent exception along with the domain, scope, version, table and row
 * details, while the full list stays readable through getValidationResults.
 */
package com.telteno.fspms.api.policy;

import java.util.List;

public class PolicyTableRowValidationException extends PolicyValidationException {

    private static final long serialVersionUID = 1006524862120382778L;

    private List<PolicyValidationResult> validationResults;

    /**
     * validationResults must be non-empty: get(0) throws IndexOutOfBoundsException on an empty
     * list and NullPointerException on null, before any field is set.
     */
    public PolicyTableRowValidationException(
            String message,
            String localizedMessage,
            List<PolicyValidationResult> validationResults,
            long domainID,
            String restrictingScope,
            int domainVersion,
            String tableOid,
            String rowId
    ) {
        super(
                message,
                localizedMessage,
                validationResults.get(0),
                domainID,
                restrictingScope,
                domainVersion,
                tableOid,
                rowId);
        this.validationResults = validationResults;
    }

    public List<PolicyValidationResult> getValidationResults() {
        return validationResults;
    }

}
