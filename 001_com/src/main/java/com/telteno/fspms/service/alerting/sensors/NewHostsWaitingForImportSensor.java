/*
 * Raises a WARNING alert when the domain tree reports hosts waiting for import, with the count as
 * the only message parameter. The base class decides whether the check runs at all and records
 * when an alert was sent.
 */
package com.telteno.fspms.service.alerting.sensors;

import com.telteno.fspms.alert.server.Unhealthy;
import com.telteno.fspms.api.domain.DomainTree;
import com.telteno.fspms.api.hostmessage.Severity;
import com.telteno.fspms.api.hostmessage.alerts.ServerAlertDescriptor;
import com.telteno.fspms.db.DbOperations;

import java.time.Clock;

import org.springframework.stereotype.Component;

@Component
public class NewHostsWaitingForImportSensor extends ThrottlingAlertSensor {
    private final DomainTree domainTree;

    public NewHostsWaitingForImportSensor(DbOperations dbOperations, Clock clock, DomainTree domainTree) {
        super(dbOperations, clock);
        this.domainTree = domainTree;
    }

    @Override
    public void doCheck() throws Unhealthy {
        int newHostCount = domainTree.getNewHostCount();
        // A count of zero or below leaves the check healthy; 3 new hosts give an alert whose
        // parameter is "3".
        if (newHostCount > 0) {
            throw new Unhealthy(new ServerAlertDescriptor(Severity.WARNING,
                            getAlertOid(), new String[]{Integer.toString(newHostCount)}));
        }
    }

    @Override
    protected String getAlertOid() {
        return "1.3.6.1.4.1.2213.84.2147483647.20";
    }
}
