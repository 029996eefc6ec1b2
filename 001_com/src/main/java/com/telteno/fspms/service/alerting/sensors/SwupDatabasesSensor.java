/*
 * Checks the software updater databases and raises one of two alerts: a missing-database alert
 * when no age is known, or an outdated alert carrying the age in days. The check is skipped unless
 * the databases exist and hosts asked for them recently. The two alerts have different OIDs, so
 * logging is throttled separately for each alert's own OID.
 */
package com.telteno.fspms.service.alerting.sensors;

import com.telteno.fspms.alert.server.ServerAlert;
import com.telteno.fspms.alert.server.Unhealthy;
import com.telteno.fspms.api.hostmessage.alerts.OldDatabases;
import com.telteno.fspms.api.hostmessage.alerts.ServerAlertDescriptor;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.service.swup.SwupDatabasesChecker;
import com.telteno.fspms.service.swup.requests.SwupLastRequestStorage;

import java.time.Clock;
import java.time.Duration;
import java.util.function.Supplier;

import org.springframework.stereotype.Component;

@Component
public class SwupDatabasesSensor extends ThrottlingAlertSensor {
    private final SwupDatabasesChecker swupDatabasesChecker;
    private final Supplier<Boolean> hasSwupDb;
    private final SwupLastRequestStorage lastRequestStorage;

    public SwupDatabasesSensor(DbOperations dbOperations, Supplier<Boolean> hasSwupDb, SwupDatabasesChecker swupDatabasesChecker, Clock clock, SwupLastRequestStorage lastRequestStorage) {
        super(dbOperations, clock);
        this.hasSwupDb = hasSwupDb;
        this.swupDatabasesChecker = swupDatabasesChecker;
        this.lastRequestStorage = lastRequestStorage;
    }

    @Override
    protected String getAlertOid() {
        return "";
    }

    @Override
    public void doCheck() throws Unhealthy {
        //only check software updater databases if they are available
        //and hosts were making software updater requests recently
        if (hasSwupDb.get() && lastRequestStorage.hostsRequestedSwupDbRecently()) {
            Duration dbAge = swupDatabasesChecker.getDbAge();
            // A null age is taken to mean there is no database, so isOutdated is not consulted in
            // that case.
            if (dbAge == null) {
                throw new Unhealthy(new ServerAlertDescriptor(getDbMissingAlertOid(), new String[0]));
            }
            else if (swupDatabasesChecker.isOutdated()) {
                // toDays truncates, so an age of 3 days 20 hours is reported as 3.
                throw new Unhealthy(new OldDatabases(dbAge.toDays(), getDbOutdatedAlertOid()));
            }
        }
    }

    @Override
    public boolean shouldLog(ServerAlert serverAlert) {
        return isThrottlingPeriodOver(serverAlert.getOid());
    }

    protected String getDbOutdatedAlertOid() {
        return "software_updater.database.outdated";
    }

    protected String getDbMissingAlertOid() {
        return "software_updater.database_missing.nothing";
    }
}
