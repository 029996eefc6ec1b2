/*
 * Implements both ChangedStatusCallback methods as no-ops; the shared instance serves callers that
 * need no notification.
 */
package com.telteno.fspms.status;

/**
 * Callback that simply does nothing.
 *
 */
public class NullChangedStatusCallback implements ChangedStatusCallback {

	public static final ChangedStatusCallback NULL_CHANGED_STATUS_CALLBACK = new NullChangedStatusCallback();

	@Override
	public void statusValueChanged(Integer oidId, String value) {
	}

	@Override
	public void someMibVersionsChanged() {
	}

}
