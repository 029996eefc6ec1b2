/*
 * Raises an outdated-definitions alert, carrying the definitions' age in whole days, whenever the
 * checker reports them outdated. Throttling and sent-time tracking come from the base class.
 */
package com.telteno.fspms.service.alerting.sensors;

import com.telteno.fspms.alert.server.Unhealthy;
import com.telteno.fspms.api.hostmessage.alerts.OldDatabases;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.service.dbupdate.VirusDefinitionsChecker;

import java.time.Clock;

import org.springframework.stereotype.Component;

@Component
public class VirusDefinitionsSensor extends ThrottlingAlertSensor {
    private final VirusDefinitionsChecker virusDefinitionsChecker;

    public VirusDefinitionsSensor(DbOperations dbOperations, VirusDefinitionsChecker virusDefinitionsChecker, Clock clock) {
        super(dbOperations, clock);
        this.virusDefinitionsChecker = virusDefinitionsChecker;
    }

    @Override
    public void doCheck() throws Unhealthy {
        if (virusDefinitionsChecker.isOutdated()) {
            // isOutdated alone decides whether to alert. The age is only reported, truncated to
            // whole days, so 2 days 23 hours becomes 2.
            throw new Unhealthy(new OldDatabases(virusDefinitionsChecker.getAge().toDays(), getAlertOid()));
        }
    }

    @Override
    protected String getAlertOid() {
        return "on_access_scanner.engine.updates.outdated";
    }
}
