/*
 * Stores a domain's unknown applications (ROLE_ADMIN only) and writes them back out to a
 * caller-supplied stream.
 */
package com.telteno.fspms.api.app;

import java.io.OutputStream;
import java.util.List;

import org.springframework.security.access.annotation.Secured;

public interface Applications {

    @Secured({ "ROLE_ADMIN" })
    void setUnknownApplications(long domainId, List<Application> applications);

    void getUnknownApplications(long domainId, OutputStream out);

}
