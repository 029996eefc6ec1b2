package com.telteno.fspms.service.dbupdate;

import com.telteno.common.util.FCollections;
import com.telteno.fspms.api.dbupdate.DbUpdate;
import com.telteno.fspms.api.dbupdate.DbUpdateService;
import com.telteno.fspms.api.dbupdate.WaitingForDbUpdatesException;
import com.telteno.fspms.db.DbOperations;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Metrics;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Optional;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Checks whether the virus definitions are older than the configured outdated period.
 * <p>
 * Date of most actual virus definitions is published via $dbUpdateService bean method getLatestDbUpdate
 */
@Service
public class VirusDefinitionsChecker {
    public static final String LAST_VIRUS_DEFINITIONS_REQUEST_PROPERTY = "fspms.virusDefinitionsChecker.lastRequestFromHosts";
    private final DbUpdateService dbUpdateService;
    private final Clock clock;
    private final DbOperations dbOperations;
    private final MeterRegistry meterRegistry;
    /**
     * Last host request time persisted before this start, in epoch milliseconds; 0 means none.
     */
    private long lastRequestTimeWhenServerStarted = 0L;

    @Inject
    public VirusDefinitionsChecker(DbUpdateService dbUpdateService, Clock clock,
                                   DbOperations dbOperations) {
        this(dbUpdateService, clock, Metrics.globalRegistry, dbOperations);
    }

    public VirusDefinitionsChecker(DbUpdateService dbUpdateService, Clock clock, MeterRegistry meterRegistry,
                                   DbOperations dbOperations) {
        this.dbUpdateService = dbUpdateService;
        this.clock = clock;
        this.meterRegistry = meterRegistry;
        this.dbOperations = dbOperations;
    }

    @PostConstruct
    public void initLastRequestTimeFromDb() {
        Long value = dbOperations.getPmsProperty(LAST_VIRUS_DEFINITIONS_REQUEST_PROPERTY, Long.class);
        if (value != null) {
            lastRequestTimeWhenServerStarted = value;
        }
    }

    /**
     * Method returns true in case when:
     * 1. Virus definitions are at least as old as the configured outdated period
     * 2. It was some request for updates from hosts within that period (look in meter
     * MeterRegistry meterRegistry.find("last.virus.definitions.request.from.hosts")
     * or for lastRequestTimeWhenServerStarted
     */
    public boolean isOutdated() {
        Duration age = getAge();
        if (age == null) {
            // Do not mark as outdated if there are no DB updates
            return false;
        }
        int outdatedDays = getPeriod();
        // Both conditions are required, so definitions with no hosts asking for updates are not
        // reported as outdated. With a 5-day period, age 5 days or more and a request within the
        // last 5 days gives true.
        return age.toDays() >= outdatedDays && anyHostRequestedUpdatesRecently(outdatedDays);
    }

    /**
     * Method returns Duration for version age or null if it is not valid (No db version or empty)
     */
    public Duration getAge() {
        DbUpdate dbUpdate = getDbVersionIfAvailable();
        // Age is measured from the release date to now on the injected clock.
        return dbUpdate != null ? Duration.between(dbUpdate.getReleaseDate(), clock.instant()) : null;
    }

    private DbUpdate getDbVersionIfAvailable() {
        try {
            DbUpdate dbUpdate = dbUpdateService.getLatestDbUpdate();
            // An update without a version string, such as the empty placeholder, counts as no
            // update.
            return dbUpdate != null && dbUpdate.getVersionString() != null ? dbUpdate : null;
        } catch (WaitingForDbUpdatesException e) {
            return null;
        }
    }

    private boolean anyHostRequestedUpdatesRecently(int outdatedAge) {
        // Uses whichever is newer: the live meter value or the time persisted before this start.
        long lastRequest = Math.max(lastRequestMeterValue(), lastRequestTimeWhenServerStarted);
        return ChronoUnit.DAYS.between(Instant.ofEpochMilli(lastRequest), clock.instant()) < outdatedAge;
    }

    private long lastRequestMeterValue() {
        // The gauge is absent until the aspect registers it; its double value is truncated to
        // epoch millis.
        return Optional.ofNullable(meterRegistry.find("last.virus.definitions.request.from.hosts").gauge())
                .map(gauge -> (long) gauge.value())
                .orElse(0L);
    }

    /**
     * Method returns actual period of outdated days in PMS configuration.
     */
    public int getPeriod() {
        return dbUpdateService.getOutdatedDays();
    }

    @Scheduled(fixedRate = 10 * 60 * 1000L)
    public void saveLastRequestTimeToDb() {
        long lastRequest = lastRequestMeterValue();
        // Writes nothing until a request has been recorded since start, keeping the persisted
        // value intact.
        if (lastRequest > 0L) {
            dbOperations.updatePmsProperties(FCollections.asMap(FCollections.entry(LAST_VIRUS_DEFINITIONS_REQUEST_PROPERTY, lastRequest)));
        }
    }
}
