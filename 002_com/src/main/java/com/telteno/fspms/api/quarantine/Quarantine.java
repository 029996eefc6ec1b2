package com.telteno.fspms.api.quarantine;

import java.io.OutputStream;

/**
 * Server-side source of the quarantine list that QuarantinedObjectsReader streams back as
 * QuarantinedObject elements.
 */
public interface Quarantine {

	/**
	 * Gets quarantined objects for given domain
	 * @param domainId domain
	 * @param out where to write results to
	 */
	void getQuarantinedObjects(long domainId, OutputStream out);
}
