/*
 * Merges virus-database updates from an optional Backweb fetcher and from the Guts2 update
 * service, filters them by known series names, and exposes the newest one to callers. A scheduled
 * refresh every five minutes replaces the Backweb snapshot. It advances latestDbUpdate and
 * latestSwupDbUpdate only when a strictly newer release date appears, and publishes Spring events
 * and notifications for those changes. Until a refresh has found updates, or three consecutive
 * refreshes have found none, the latest-update getters throw WaitingForDbUpdatesException. The
 * outdated-definitions period is kept as a PMS property, defaulting to five days.
 */
package com.telteno.fspms.service.dbupdate;

import com.telteno.common.guts2.download.Guts2UpdatesSource;
import com.telteno.fspms.api.dbupdate.DbUpdate;
import com.telteno.fspms.api.dbupdate.DbUpdateImpl;
import com.telteno.fspms.api.dbupdate.DbUpdateService;
import com.telteno.fspms.api.dbupdate.WaitingForDbUpdatesException;
import com.telteno.fspms.api.notification.EventType;
import com.telteno.fspms.api.notification.MessageTypes;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.notification.EventSender;
import com.telteno.fspms.service.guts2.republish.BackwebChannels;
import com.telteno.fspms.service.guts2.server.Guts2UpdatesService;
import com.telteno.fspms.service.swup.db.SwupDbUpdatedEvent;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service("dbUpdateService")
public final class DbUpdateServiceImpl implements DbUpdateService {
    /**
     * Milliseconds between scheduled refreshes: 300000 ms is five minutes.
     */
    private static final int DB_UPDATE_REFRESH_RATE = 300000;
    /**
     * Number of consecutive empty refreshes tolerated before the service stops waiting and reports
     * an empty DbUpdateImpl.
     */
    private static final int MAX_UPDATE_ERROR_COUNT = 3;

    public static final String OUTDATED_DEFINITIONS_PERIOD_PROPERTY = "virusdb.outdatedAge";

    /**
     * List with series names for databases delivered via Backweb.
     */
    private static final List<String> BACKWEB_SERIES_NAMES =
        Arrays.asList("aquawin32", "avmisc", "hydrawin", "hipsn", "gemdb");

    /**
     * List with series names for databases delivered via Guts2.
     */
    private static final List<String> GUTS2_SERIES_NAMES =
        createGuts2SeriesNames(
            Arrays.asList("aquarius", "hydra", "lynx", "uss", "virgo", "capricorn"),
            Arrays.asList("aqualnx32", "aqualnx64", "hydralinux", "hydralinux64", "capricorn-macos", "elements-connector-win")
        );

    /**
     * List of series names that are excluded from the latest OSA update.
     */
    private static final List<String> EXCLUDED_FROM_OSA_SERIES_NAMES =
        Arrays.asList("aquawin32", "avmisc", "aquarius-win32", "aquarius-win64", "capricorn-win64", "capricorn-win32",
            "capricorn-macos", "aqualnx32", "aqualnx64");

    /**
     * List of shared series names.
     */
    private static final List<String> BW_SHARED_CHANNELS =
        Arrays.asList("fsoftupd", "sidegrade");

    /**
     * Series name of the swup db.
     */
    private static final String SWUP_SERIES_NAME = "swup-win-db";

    /**
     * Empty when no fetcher bean exists, in which case refresh treats the Backweb list as empty.
     */
    private final Optional<BackwebDbUpdateFetcher> backwebDbUpdateFetcher;
    private final Guts2UpdatesService guts2UpdateService;
    private final BackwebChannels backwebChannels;
    private final EventSender eventSender;
    private final ApplicationEventPublisher eventPublisher;
    private final String guts2ServerUrl;

    private final DbOperations dbOperations;


    /**
     * This state is written by the scheduled refresh thread and read by request threads, hence
     * volatile. Each field is replaced wholesale rather than mutated.
     */
    private volatile List<DbUpdate> latestBackwebUpdates = new ArrayList<>();
    private volatile DbUpdate latestDbUpdate;
    private volatile DbUpdate latestSwupDbUpdate;
    private volatile boolean fetchedAtLeastOnce = false;
    private volatile int backwebFetchErrorCounter = 0;

    /**
     * Expands each template into -win64 and -win32 variants, appended after a copy of otherSeries;
     * for example, template lynx contributes lynx-win64 and then lynx-win32.
     */
    private static List<String> createGuts2SeriesNames(List<String> templates, List<String> otherSeries) {
        List<String> allSeries = new ArrayList<>(otherSeries);
        return templates.stream()
                .flatMap(template -> Stream.of(template + "-win64",
                        template + "-win32"))
                .collect(Collectors.toCollection(() -> allSeries));
    }

    public DbUpdateServiceImpl(
            Optional<BackwebDbUpdateFetcher> backwebDbUpdateFetcher,
            Guts2UpdatesService guts2UpdateService,
            BackwebChannels backwebChannels,
            EventSender eventSender,
            ApplicationEventPublisher eventPublisher,
            Guts2UpdatesSource guts2UpdatesSource,
            DbOperations dbOperations) {
        this.backwebDbUpdateFetcher = backwebDbUpdateFetcher;
        this.guts2UpdateService = guts2UpdateService;
        this.backwebChannels = backwebChannels;
        this.eventSender = eventSender;
        this.eventPublisher = eventPublisher;
        // The URL is read once here, so a value the source returns later is not picked up.
        this.guts2ServerUrl = guts2UpdatesSource.getUpdatesUrl();
        this.dbOperations = dbOperations;
    }

    @Scheduled(fixedRate = DB_UPDATE_REFRESH_RATE)
    public void refresh() {
        latestBackwebUpdates = backwebDbUpdateFetcher.map(BackwebDbUpdateFetcher::getUpdates).orElse(Collections.emptyList());
        // Guts2 is checked unfiltered here, so a refresh counts as successful even if every Guts2
        // update is later dropped by series name or channel.
        final boolean hasUpdates = !latestBackwebUpdates.isEmpty() || !guts2UpdateService.getLatestDbUpdates().isEmpty();
        if (hasUpdates) {
            // Resetting here means only consecutive empty refreshes count toward
            // MAX_UPDATE_ERROR_COUNT.
            backwebFetchErrorCounter = 0;
            fetchedAtLeastOnce = true;
            DbUpdate dbUpdate = getLatestDbUpdate(getAllRelevantUpdates());
            // Publishes only for the first result or a strictly later release date. An equal or
            // older date leaves latestDbUpdate and the listeners untouched.
            if (latestDbUpdate == null || dbUpdate.getReleaseDate().isAfter(latestDbUpdate.getReleaseDate())) {
                // The event carries the new update before the field changes, so a synchronously
                // run listener calling getLatestDbUpdate() still sees the previous value. The
                // notification is sent after the field is set.
                eventPublisher.publishEvent(new VirusDefinitionsUpdatedEvent(dbUpdate));
                latestDbUpdate = dbUpdate;
                eventSender.sendNow(MessageTypes.VIRUS_DEFINITIONS_UPDATE, latestDbUpdate);
            }
            // The swup series is taken from the channel-filtered Guts2 updates; when none is
            // present, an empty DbUpdateImpl is used.
            DbUpdate swupDbUpdate = getLatestGuts2Updates().stream()
                    .filter(update -> SWUP_SERIES_NAME.equals(update.getIdentifier()))
                    .findFirst()
                    .orElseGet(DbUpdateImpl::new);
            // The first value seen is stored without publishing, so startup does not announce a
            // swup database change. After that, only a strictly newer date publishes.
            if (latestSwupDbUpdate == null) {
                latestSwupDbUpdate = swupDbUpdate;
            } else if (swupDbUpdate.getReleaseDate().isAfter(latestSwupDbUpdate.getReleaseDate())) {
                latestSwupDbUpdate = swupDbUpdate;
                publishSwupDbUpdated();
            }
        } else if (++backwebFetchErrorCounter >= MAX_UPDATE_ERROR_COUNT) {
            latestDbUpdate = new DbUpdateImpl();
            fetchedAtLeastOnce = true;
        }
    }

    @Override
    public DbUpdate getLatestDbUpdate() throws WaitingForDbUpdatesException {
        if (!fetchedAtLeastOnce) {
            throw new WaitingForDbUpdatesException();
        }
        return latestDbUpdate;
    }

    public DbUpdate getLatestOsaDbUpdate() throws WaitingForDbUpdatesException {
        if (!fetchedAtLeastOnce) {
            throw new WaitingForDbUpdatesException();
        }
        // Applies the OSA exclusion list to the same relevant set, and an empty DbUpdateImpl
        // results if every update is excluded. Unlike getLatestDbUpdate, this recomputes from the
        // current snapshots on each call.
        List<DbUpdate> osaUpdates =
                getAllRelevantUpdates().stream()
                        .filter(dbUpdate -> !EXCLUDED_FROM_OSA_SERIES_NAMES.contains(dbUpdate.getIdentifier()))
                        .collect(Collectors.toList());
        return getLatestDbUpdate(osaUpdates);
    }

    /**
     * Picks the greatest update by DbUpdate.compareTo; an empty collection yields a fresh
     * DbUpdateImpl instead of null.
     */
    private DbUpdate getLatestDbUpdate(Collection<DbUpdate> updates) {
        return updates.stream()
                .max(DbUpdate::compareTo)
                .orElseGet(DbUpdateImpl::new);
    }

    /**
     * Each source is restricted to its own series list, so a Backweb update named like a Guts2
     * series is dropped. The Set merges updates that are equal.
     */
    private Set<DbUpdate> getAllRelevantUpdates() {
        return Stream.concat(getLatestGuts2Updates().stream().filter(update -> GUTS2_SERIES_NAMES.contains(update.getIdentifier())),
                latestBackwebUpdates.stream().filter(update -> BACKWEB_SERIES_NAMES.contains(update.getIdentifier())))
                .collect(Collectors.toSet());
    }

    public List<DbUpdate> getLatestBackwebUpdates() {
        return latestBackwebUpdates;
    }

    @Override
    public Set<DbUpdate> getLatestGuts2Updates() {
        // Drops Guts2 updates whose identifier is a Backweb channel name, except for the shared
        // channels; for example, sidegrade stays even when it is listed as a Backweb channel.
        List<String> excludedChannels = backwebChannels.getChannelNames();
        return guts2UpdateService.getLatestDbUpdates().stream()
            .filter(v -> !excludedChannels.contains(v.getIdentifier())
                || (BW_SHARED_CHANNELS.contains(v.getIdentifier())))
            .collect(Collectors.toSet());
    }

    public String getGuts2ServerUrl() {
        return guts2ServerUrl;
    }

    @Override
    public int getOutdatedDays() {
        // Falls back to 5 days when the property is absent.
        return dbOperations.getPmsProperty(OUTDATED_DEFINITIONS_PERIOD_PROPERTY, Integer.class, 5);
    }

    public void setOutdatedDays(int days) {
        // Persists the value first, then informs in-process listeners, and finally sends the
        // external notification.
        dbOperations.updatePmsProperties(Map.of(OUTDATED_DEFINITIONS_PERIOD_PROPERTY, days));
        eventPublisher.publishEvent(new OutdatedVirusDbPeriodUpdatedEvent(days));
        eventSender.sendNow(EventType.OUTDATED_AGE_UPDATED);
    }

    private void publishSwupDbUpdated() {
        eventSender.sendNow(EventType.SOFTWARE_UPDATER_DATABASE_UPDATED);
        // Instant.MIN has no millisecond value (toEpochMilli would throw ArithmeticException), so
        // it is reported as epoch 0.
        long swupDbUpdateReleaseDate = latestSwupDbUpdate.getReleaseDate() == Instant.MIN
                ? Instant.EPOCH.toEpochMilli()
                : latestSwupDbUpdate.getReleaseDate().toEpochMilli();
        eventPublisher.publishEvent(new SwupDbUpdatedEvent(swupDbUpdateReleaseDate));
    }
}
