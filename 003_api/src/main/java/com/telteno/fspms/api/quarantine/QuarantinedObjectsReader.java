/*
 * Reads one domain's quarantined objects as a list of QuarantinedObject. It gives ListReader a
 * query whose execute writes into the supplied stream through
 * QuarantineService.getQuarantinedObjects.
 */
package com.telteno.fspms.api.quarantine;

import com.telteno.commons.java.spring.remoting.streaming.ListQuery;
import com.telteno.commons.java.spring.remoting.streaming.ListReader;

import java.io.OutputStream;

/**
 Read {@link QuarantinedObject}s
 */
public final class QuarantinedObjectsReader
        extends ListReader<QuarantinedObject> {

    /**
     Creates quarantined objects reader
     
     @param quarantineService service
     @param domainId domain ID
     */
    public QuarantinedObjectsReader( QuarantineService quarantineService,
                    long domainId ) {
        // The anonymous query captures the service and domain id. The service is called only
        // inside execute, not in this constructor.
        super( new ListQuery<QuarantinedObject>() {

            @Override
            public Class<QuarantinedObject> getElementType() { 
                return QuarantinedObject.class;
            }

            @Override
            public void execute( OutputStream stream ) {
                quarantineService.getQuarantinedObjects( 
                                        domainId, stream );
            }
        });
    }
}
