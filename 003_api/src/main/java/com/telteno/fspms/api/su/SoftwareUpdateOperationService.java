/*
 * Declares the admin-only call that installs a list of software updates on all hosts in the given
 * domains, with the domain ids marked for the ownership check.
 */
package com.telteno.fspms.api.su;

import com.telteno.common.monitoring.Monitored;
import com.telteno.fspms.api.security.UserOwnsDomains;
import com.telteno.psp.service.su.SoftwareUpdate;

import java.util.List;

import org.springframework.security.access.annotation.Secured;

@Monitored
public interface SoftwareUpdateOperationService {

    /**
     * Dotted OID strings naming the install operation and its updates-to-install parameter.
     */
    public static final String INSTALL_OPERATION_OID = "1.3.6.1.4.1.2213.59.3.20.1";

    public static final String UPDATES_TO_INSTALL_PARAMETER_OID = "1.3.6.1.4.1.2213.59.3.20.20";

    /* make sure that corresponding local version contains @Secured annotation ! */
    @Secured("ROLE_ADMIN")
    void installUpdatesOnAllHostsInDomains(List<SoftwareUpdate> softwareUpdates, @UserOwnsDomains long... domainIds);

}
