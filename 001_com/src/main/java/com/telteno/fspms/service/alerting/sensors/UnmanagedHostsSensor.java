/*
 * Raises a WARNING alert when any hosts are counted as unmanaged, with the count as the only
 * message parameter. Throttling and sent-time tracking come from the base class.
 */
package com.telteno.fspms.service.alerting.sensors;

import com.telteno.fspms.alert.server.Unhealthy;
import com.telteno.fspms.api.hostmessage.Severity;
import com.telteno.fspms.api.hostmessage.alerts.ServerAlertDescriptor;
import com.telteno.fspms.auth.AuthUtils;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.service.adrules.UnmanagedHostsStorage;

import java.time.Clock;

import org.springframework.stereotype.Component;

@Component
public final class UnmanagedHostsSensor extends ThrottlingAlertSensor {
    private final UnmanagedHostsStorage unmanagedHostsStorage;

    public UnmanagedHostsSensor(DbOperations dbOperations, Clock clock, UnmanagedHostsStorage unmanagedHostsStorage) {
        super(dbOperations, clock);
        this.unmanagedHostsStorage = unmanagedHostsStorage;
    }

    @Override
    public void doCheck() throws Unhealthy {
        // The count is read through AuthUtils.getAsSystemUser, so the storage lookup runs as the
        // system user.
        int unmanagedHostsCount = AuthUtils.getAsSystemUser(unmanagedHostsStorage::getUnmanagedHostsCount);
        // A count of 0 leaves the check healthy; 5 unmanaged hosts give parameter "5".
        if (unmanagedHostsCount > 0) {
            throw new Unhealthy(new ServerAlertDescriptor(Severity.WARNING, getAlertOid(),
                            new String[]{Integer.toString(unmanagedHostsCount)}));
        }
    }

    @Override
    protected String getAlertOid() {
        return "1.3.6.1.4.1.2213.84.2147483647.30";
    }
}
