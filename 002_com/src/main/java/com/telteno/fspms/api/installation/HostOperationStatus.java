package com.telteno.fspms.api.installation;

import com.telteno.common.lang.ObjectUtils;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Value object indicating status of operation and error message.
 */
public final class HostOperationStatus implements Serializable {
	/**
	 * Successful operation status.
	 */
	public static final HostOperationStatus SUCCESSFUL = new HostOperationStatus(null, null);
	
	private static final long serialVersionUID = 1733636742542995004L;
	
	private final String trapOid;
	private final String[] messageParams;
	private final boolean applicable;
	private final ProductVersion actualProductVersion;

	/**
	 * Create final status value for "Not Applicable of operation" status. 
	 * 
	 * @param actualProductVersion actual product version of the host, received after obtaining facts from a host.
	 */
	public HostOperationStatus(final ProductVersion actualProductVersion) {
		// A not-applicable status carries no trap OID, so isSuccessful() is false for it.
		trapOid = null;
		messageParams = null;
		applicable = false;
		this.actualProductVersion = actualProductVersion;
	}
	
	/**
	 * Create final status value.
	 * @param trapOid SNMP trap code (optional, if <code>null</code> then operation is successful)
	 * @param messageParams message parameters (optional).
	 */
	public HostOperationStatus(final String trapOid, final String[] messageParams) {
		this.trapOid = trapOid;
		this.messageParams = messageParams;
		applicable = true;
		actualProductVersion = null;
	}
	
	/**
	 * Successful only when applicable and no trap OID was set; SUCCESSFUL is the (null, null)
	 * case.
	 */
	public boolean isSuccessful() {
		return applicable && (trapOid == null);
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
	
	/**
	 * Returns the stored array itself, so changes by the caller alter this status.
	 */
	public String[] getMessageParams() {
		return messageParams;
	}
	
	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		final HostOperationStatus that = (HostOperationStatus) o;

		// messageParams compare by content, so two statuses with equal arrays are equal.
		return ObjectUtils.equal(trapOid, that.trapOid)
				&& Arrays.equals(messageParams, that.messageParams)
				&& ObjectUtils.equal(applicable, that.applicable)
				&& ObjectUtils.equal(actualProductVersion, that.actualProductVersion);
	}

	@Override
	public int hashCode() {
		int result = trapOid != null ? trapOid.hashCode() : 0;
		result = 31 * result + (messageParams != null ? Arrays.hashCode(messageParams) : 0);
		result = 31 * result + (applicable ? 1 : 0);
		result = 31 * result + (actualProductVersion != null ? actualProductVersion.hashCode() : 0);
		return result;
	}

	// Keeps SUCCESSFUL a singleton: a deserialized status equal to SUCCESSFUL
	// gets replaced with the constant itself.
	protected Object readResolve() {
		// Without this, a deserialized successful status would be a new instance, and identity
		// checks against SUCCESSFUL would fail.
		if (HostOperationStatus.SUCCESSFUL.equals(this)) {
			return SUCCESSFUL;
		} else {
			return this;
		}
	}	
}
