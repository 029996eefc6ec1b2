/*
 * Raises warning events in the PMS event log for low disk space, outdated virus definitions and an
 * outdated SWUP database. A scheduled sweep hands each condition and its save action to
 * checkWarning. checkWarning runs the save action only when the condition holds and no event of
 * that type has been saved within the configured period. The time of the last saved event for each
 * type is kept in previousEventTime across sweeps, so a condition that persists produces at most
 * one event per period.
 */
package com.telteno.fspms.monitoring.eventlog;

import com.telteno.fspms.api.monitoring.ServerDiskSpaceService;
import com.telteno.fspms.api.monitoring.eventlog.PmsEventLogService;
import com.telteno.fspms.api.monitoring.eventlog.PmsEventType;
import com.telteno.fspms.service.dbupdate.VirusDefinitionsChecker;
import com.telteno.fspms.service.swup.SwupDatabasesChecker;
import com.telteno.fspms.service.swup.requests.SwupLastRequestStorage;

import java.time.Clock;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class PmsEventLogWarnings {
    private final PmsEventLogService pmsEventLogService;
    private final ServerDiskSpaceService serverDiskSpaceService;
    private final VirusDefinitionsChecker virusDefinitionsChecker;
    private final Supplier<Boolean> hasSwupDb;
    private final SwupDatabasesChecker swupDatabasesChecker;
    private final SwupLastRequestStorage lastRequestStorage;
    private final Clock clock;
    /**
     * Minimum gap in milliseconds between two saved events of the same type; the default of
     * 3600000 is one hour.
     */
    private final long warningEventPeriod;
    /**
     * Holds the time of the last saved event for each warning type. Entries are overwritten but
     * never removed, so a condition that clears and returns within the period stays silent.
     */
    private final Map<PmsEventType, Instant> previousEventTime = new ConcurrentHashMap<>();

    public PmsEventLogWarnings(PmsEventLogService pmsEventLogService,
                               ServerDiskSpaceService serverDiskSpaceService,
                               VirusDefinitionsChecker virusDefinitionsChecker,
                               Supplier<Boolean> hasSwupDb,
                               SwupDatabasesChecker swupDatabasesChecker,
                               SwupLastRequestStorage lastRequestStorage,
                               Clock clock,
                               @Value("${pmsWarningEventPeriod:3600000 }") long warningEventPeriod) {
        this.virusDefinitionsChecker = virusDefinitionsChecker;
        this.serverDiskSpaceService = serverDiskSpaceService;
        this.pmsEventLogService = pmsEventLogService;
        this.hasSwupDb = hasSwupDb;
        this.swupDatabasesChecker = swupDatabasesChecker;
        this.lastRequestStorage = lastRequestStorage;
        this.clock = clock;
        this.warningEventPeriod = warningEventPeriod;
    }

    /**
     * Runs every 60 seconds; each of the three checks keeps its own timestamp, so one type being
     * held back does not hold back the others.
     */
    @Scheduled(fixedRate = 60000)
    public void checkWarnings() {
        checkWarning(PmsEventType.RUNNING_OUT_OF_DISK_SPACE,
                serverDiskSpaceService::isRunningOut,
                () -> {
                    long diskSpace = serverDiskSpaceService.getFreeDiskSpace();
                    pmsEventLogService.saveEvent(
                            PmsEventType.RUNNING_OUT_OF_DISK_SPACE,
                            PmsEventType.getAttributes("space", diskSpace));
                });

        checkWarning(PmsEventType.OLD_VIRUS_DEFINITIONS,
                virusDefinitionsChecker::isOutdated,
                () -> {
                    Map<String, String> attributes = PmsEventType.getAttributes("age", virusDefinitionsChecker.getAge().toMillis());
                    pmsEventLogService.saveEvent(PmsEventType.OLD_VIRUS_DEFINITIONS, attributes);
                });

        // The conditions short-circuit from left to right. The database checker and the request
        // storage are consulted only when a SWUP database exists, and the warning needs hosts to
        // have requested the database recently.
        checkWarning(PmsEventType.OLD_SWUP_DB,
                () -> hasSwupDb.get()
                        && swupDatabasesChecker.isOutdated()
                        && lastRequestStorage.hostsRequestedSwupDbRecently(),
                () -> {
                    Map<String, String> attributes = PmsEventType.getAttributes("age", swupDatabasesChecker.getDbAge().toMillis());
                    pmsEventLogService.saveEvent(PmsEventType.OLD_SWUP_DB, attributes);
                });
    }

    private void checkWarning(PmsEventType warningType, BooleanSupplier checker, Runnable notifyCommand) {
        if (checker.getAsBoolean()) {
            Instant previousWarning = previousEventTime.get(warningType);
            Instant now = clock.instant();
            // More than the full period must have passed. With a period of 3600000 and a previous
            // event at T, a sweep at T+3600000 gives now minus period equal to T, which is not
            // after T, so the earliest next event is at the sweep at T+3660000.
            if (previousWarning == null || now.minusMillis(warningEventPeriod).isAfter(previousWarning)) {
                notifyCommand.run();
                // The time is recorded only after the save action returns, so a save that throws
                // leaves the previous time in place and the next sweep tries again.
                previousEventTime.put(warningType, now);
            }
        }
    }
}
