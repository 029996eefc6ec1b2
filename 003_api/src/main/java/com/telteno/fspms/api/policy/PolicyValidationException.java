/*
 * Runtime exception raised when a policy value fails validation. It carries the
 * PolicyValidationResult and where the failure occurred: domain id, OID and MIB version, plus a
 * table OID and row id for table cells. The shorter constructor leaves both table fields null.
 */
package com.telteno.fspms.api.policy;

import com.telteno.common.lang.FRuntimeException;
import com.telteno.common.lang.ObjectUtils;

import java.util.Objects;

public class PolicyValidationException extends FRuntimeException {
private static final long serialVersionUID = 690412869348328186L;

    private final PolicyValidationResult validationResult;
    private final long domainId;
    private final String oid;
    private final int mibVersion;
    /**
     * tableOid and rowId stay null when the failure is not tied to a table row.
     */
    private final String tableOid;
    private final String rowId;

    public PolicyValidationException(final String message, final String localizedMessage, final PolicyValidationResult validationResult,
            final long domainId, final String oid, final int mibVersion) {
        this(message, localizedMessage, validationResult, domainId, oid, mibVersion, null, null);
    }

    public PolicyValidationException(final String message, final String localizedMessage, final PolicyValidationResult validationResult,
            final long domainId, final String oid, final int mibVersion,
            final String tableOid, final String rowId) {
        super(message, localizedMessage);
        // The result and OID must be non-null; requireNonNull throws NullPointerException during
        // construction otherwise.
        this.validationResult = Objects.requireNonNull(validationResult);
        this.domainId = domainId;
        this.oid = Objects.requireNonNull(oid);
        this.mibVersion = mibVersion;
        this.tableOid = tableOid;
        this.rowId = rowId;
    }

    public PolicyValidationResult getValidationResult() {
        return validationResult;
    }

    public long getDomainId() {
        return domainId;
    }

    public String getOid() {
        return oid;
    }

    public int getMibVersion() {
        return mibVersion;
    }

    public String getTableOid() {
        return tableOid;
    }

    public String getRowId() {
        return rowId;
    }

    @Override
    public String toString() {
        // Reflection-based output includes every field, so log lines show the full failure
        // context.
        return ObjectUtils.reflectionToString(this);
    }
}
