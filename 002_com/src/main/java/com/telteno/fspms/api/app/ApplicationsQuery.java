/*
 * Adapts Applications.getUnknownApplications to the streaming ObjectListQuery shape. The returned
 * query reports Application as its element type and, when executed, hands its stream and the
 * captured domainId to the supplied service.
 */
package com.telteno.fspms.api.app;

import com.telteno.commons.java.spring.remoting.streaming.ObjectListQuery;

import java.io.OutputStream;

public final class ApplicationsQuery {

    public static ObjectListQuery<Application> getUnknownApplicationsQuery(final Applications applications,
            final long domainId) {
        return new ObjectListQuery<Application>() {
            public Class<Application> getElementType() {
                return Application.class;
            }

            public void execute(OutputStream out) {
                applications.getUnknownApplications(domainId, out);
            }
        };
    }

    private ApplicationsQuery() {
    }

}
