package com.telteno.fspms.status;

/**
 * Callback for changed statuses.
 *
 */
public interface ChangedStatusCallback {

	/**
	 * Any of statuses are changed.
	 * @param oidId id of the changed OID
	 * @param value new value, or null if the status was removed
	 */
	void statusValueChanged(Integer oidId, String value);

	/**
	 * Some MIB versions are changed.
	 */
	void someMibVersionsChanged();
}
