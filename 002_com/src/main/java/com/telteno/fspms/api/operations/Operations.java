package com.telteno.fspms.api.operations;

/**
 * Remote operations started on a domain: the operation is the setting under oid, which hosts
 * acknowledge through their status.
 */
public interface Operations {

    void startOperation(long domainId, String oid);

    /**
     * The operation is identified by the same domainId and oid that startOperation was given.
     */
    void cancelOperation(long domainId, String oid);

    OperationStatus getOperationStatus(long domainId, String oid);
}
