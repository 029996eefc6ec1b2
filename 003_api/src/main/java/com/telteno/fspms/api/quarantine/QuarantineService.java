package com.telteno.fspms.api.quarantine;

import com.telteno.common.monitoring.Monitored;
import com.telteno.fspms.api.security.UserOwnsDomains;

import java.io.OutputStream;

/**
 Services to access quarantined objects
 */
@Monitored
public interface QuarantineService {

    /**
     * Results are written to the given stream rather than returned; the caller owns the stream.
     */
    void getQuarantinedObjects( @UserOwnsDomains long domainId,
            OutputStream stream );

    /**
     * The same stream contract as getQuarantinedObjects, with results grouped by reporting host.
     */
    void getQuarantinedObjectsByHosts( @UserOwnsDomains long domainId, 
                OutputStream stream );

    /**
     writes hosts reporting the given infection under a specific domain
     @param infectionName infector name
     @param infectionType infector type
     */
    void getHostsReportingInfection( @UserOwnsDomains long domainId,
            String infectionName, String infectionType, OutputStream stream );
}
