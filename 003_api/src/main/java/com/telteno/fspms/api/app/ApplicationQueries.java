/*
 * Wraps the service's unknown-applications lookup in a ListQuery of Application elements, so the
 * call waits until execute runs.
 */
package com.telteno.fspms.api.app;

import com.telteno.commons.java.spring.remoting.streaming.ListQuery;

import java.io.OutputStream;

public abstract class ApplicationQueries {

  public static ListQuery<Application> getUnknownApplicationsQuery(ApplicationService applicationService, long domainId) {
    return new ListQuery<Application>() {
      @Override
      public Class<Application> getElementType() {
        return Application.class;
      }

      @Override
      public void execute(OutputStream out) {
        // The service writes its results straight into out; the query itself returns nothing.
        applicationService.getUnknownApplications(domainId, out);
      }
    };
  }
}
