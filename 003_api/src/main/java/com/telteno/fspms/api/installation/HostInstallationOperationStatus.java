/*
 * Immutable, serializable result of an installation operation on a host, in one of two shapes. The
 * version constructor marks the status not applicable and carries only the product version found.
 * The trap-OID constructor marks it applicable, and a null OID there means success. SUCCESSFUL is
 * the applicable status with no OID or parameters, and deserialization swaps any equal instance
 * back to that shared constant.
 */
package com.telteno.fspms.api.installation;

import com.telteno.common.lang.ObjectUtils;

import java.io.Serializable;
import java.util.Arrays;

public final class HostInstallationOperationStatus implements Serializable {

	private static final long serialVersionUID = 1733636742542995004L;

	/**
	 * Built through the applicable constructor with a null OID and null parameters, so
	 * isSuccessful returns true for it.
	 */
	public static final HostInstallationOperationStatus SUCCESSFUL = new HostInstallationOperationStatus(null, null);

    private final String trapOid;

    private final String[] messageParams;

    private final boolean applicable;

    private final ProductVersion actualProductVersion;

    public HostInstallationOperationStatus(ProductVersion actualProductVersion) {
        this.trapOid = null;
        this.messageParams = null;
        this.applicable = false;
        this.actualProductVersion = actualProductVersion;
    }

    public HostInstallationOperationStatus(String trapOid, String[] messageParams) {
        this.trapOid = trapOid;
        this.messageParams = messageParams;
        this.applicable = true;
        this.actualProductVersion = null;
    }

    public boolean isSuccessful() {
        // A not-applicable status is never successful, even though its trapOid is also null.
        return applicable && trapOid == null;
    }

    public boolean isApplicable() {
        return applicable;
    }

    public ProductVersion getActualProductVersion() {
        return actualProductVersion;
    }

    public String getTrapOid() {
        return trapOid;
    }

    public String[] getMessageParams() {
        return messageParams;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;

        HostInstallationOperationStatus that = (HostInstallationOperationStatus) o;

        // messageParams is compared by content through Arrays.equals, so two statuses holding
        // separate but equal arrays are equal.
        return ObjectUtils.equal(this.trapOid, that.trapOid) &&
                Arrays.equals(this.messageParams, that.messageParams) &&
                ObjectUtils.equal(this.applicable, that.applicable) &&
                ObjectUtils.equal(this.actualProductVersion, that.actualProductVersion);

    }

    @Override
    public int hashCode() {
        int result = (trapOid != null ? trapOid.hashCode() : 0);
        // Arrays.hashCode hashes by content, matching the Arrays.equals comparison in equals.
        result = 31 * result + (messageParams != null ? Arrays.hashCode(messageParams) : 0);
        result = 31 * result + (applicable ? 1 : 0);
        result = 31 * result + (actualProductVersion != null ? actualProductVersion.hashCode() : 0);
        return result;
    }

    @SuppressWarnings("UnusedDeclaration")
    protected Object readResolve() {
        //noinspection ConstantConditions
        if (SUCCESSFUL.equals(this)) {
            return SUCCESSFUL;
        } else {
            return this;
        }
    }

    @Override
    public String toString() {
        return ObjectUtils.reflectionToString(this);
    }

}
