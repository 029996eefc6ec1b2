/*
 * Wraps a Quarantine service and one domain id as an ObjectListReader. It passes the base class a
 * query that writes that domain's quarantined objects to the supplied stream and names
 * QuarantinedObject as the element class.
 */
package com.telteno.fspms.api.quarantine;

import com.telteno.commons.java.spring.remoting.streaming.ObjectListQuery;
import com.telteno.commons.java.spring.remoting.streaming.ObjectListReader;

import java.io.OutputStream;

public final class QuarantinedObjectsReader extends ObjectListReader<QuarantinedObject> {

	public QuarantinedObjectsReader(final Quarantine quarantine, final long domainId) {
		super(new ObjectListQuery<QuarantinedObject>() {

			@Override
			public void execute(OutputStream out) {
				quarantine.getQuarantinedObjects(domainId, out);
			}

			@Override
			public Class<QuarantinedObject> getElementType() {
				return QuarantinedObject.class;
			}
			
		});
	}

}
