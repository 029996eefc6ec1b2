/*
 * Base for health sensors that limit how often each alert fires, keyed by alert OID. Last-sent
 * times are stored as a JSON map from OID to epoch milliseconds in one PMS property. alertSent
 * writes to that map and isThrottlingPeriodOver reads it. check runs the subclass's doCheck, which
 * signals trouble by throwing Unhealthy, only when forced or once 24 hours have passed since the
 * sensor's own OID was last sent.
 */
package com.telteno.fspms.service.alerting.sensors;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.telteno.common.json.util.JsonUtils;
import com.telteno.common.lang.LongUtils;
import com.telteno.common.util.FCollections;
import com.telteno.fspms.alert.server.ServerAlert;
import com.telteno.fspms.alert.server.Unhealthy;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.service.alerting.HealthSensor;

import java.time.Clock;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;

public abstract class ThrottlingAlertSensor implements HealthSensor {
    public static final String SERVER_ALERTS_METADATA = "fspms.alerting.metadata";
    private final static int FILTER_THROTTLING_PERIOD_HOURS = 24;

    private final DbOperations dbOperations;
    protected final Clock clock;

    protected ThrottlingAlertSensor(DbOperations dbOperations, Clock clock) {
        this.dbOperations = dbOperations;
        this.clock = clock;
    }

    @Override
    public boolean shouldLog(ServerAlert serverAlert) {
        return true;
    }

    @Override
    public void alertSent(ServerAlert serverAlert) {
        updateAlertsLastLoggedTime(serverAlert);
    }

    @Override
    public void check(boolean immediately) throws Unhealthy {
        // When immediately is true the stored times are not read at all.
        if (immediately || isThrottlingPeriodOver(getAlertOid())) {
            doCheck();
        }
    }

    protected boolean isThrottlingPeriodOver(String alertOid) {
        // An OID with no entry, or with a value that does not parse as a long, counts as last
        // logged at epoch 0, so its period is over.
        long lastLoggedTime = readAlertsLastLoggedTimes()
            .entrySet()
            .stream()
            .filter(entry -> entry.getKey().equals(alertOid))
            .map(entry -> LongUtils.parseLongIfValid(entry.getValue(), 0L))
            .findAny()
            .orElse(0L);

        // HOURS.between counts whole hours only. If the alert was logged at 10:00, a check at
        // 09:59 the next day gives 23 and returns false, while one at 10:00 gives 24 and returns
        // true.
        return ChronoUnit.HOURS.between(Instant.ofEpochMilli(lastLoggedTime), clock.instant()) >= FILTER_THROTTLING_PERIOD_HOURS;
    }

    private Map<String, String> readAlertsLastLoggedTimes() {
        Map<String, String> lastLoggedTime = new HashMap<>();
        try {
            String alertsMetadata = dbOperations.getPmsProperty(SERVER_ALERTS_METADATA);
            if (alertsMetadata != null) {
                lastLoggedTime = JsonUtils.fromJsonToMapOfStrings(alertsMetadata);
            }
        } catch (JsonParseException | JsonMappingException ignored) {
        }
        return lastLoggedTime;
    }

    protected abstract String getAlertOid();

    protected abstract void doCheck() throws Unhealthy;

    private void updateAlertsLastLoggedTime(ServerAlert alert) {
        // The whole map is read, one key is replaced and the full JSON is written back, so entries
        // for other OIDs are kept.
        Map<String, String> stringMap = readAlertsLastLoggedTimes();
        stringMap.put(alert.getOid(), Long.toString(clock.millis()));
        dbOperations.updatePmsProperties(FCollections.asMap(FCollections.entry(SERVER_ALERTS_METADATA, JsonUtils.toJson(stringMap))));
    }
}
