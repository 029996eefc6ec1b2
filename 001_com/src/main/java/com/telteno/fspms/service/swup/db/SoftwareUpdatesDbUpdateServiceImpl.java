/*
 * Keeps the software updater's database release date and per-file version strings as PMS
 * properties through DbOperations, and reports a channel release date from the latest DB updates
 * when one is listed there. Writing a release date also publishes a SwupSdkUpdatedEvent, and
 * reading parses the stored string back to a Long. File version keys combine a fixed prefix, an
 * optional SDK version segment and the file name, so each SDK version keeps separate entries.
 */
package com.telteno.fspms.service.swup.db;

import com.telteno.common.util.FCollections;
import com.telteno.fspms.api.dbupdate.DbUpdate;
import com.telteno.fspms.api.dbupdate.DbUpdateService;
import com.telteno.fspms.api.su.SoftwareUpdatesDbUpdateService;
import com.telteno.fspms.db.DbOperations;
import com.telteno.psp.service.su.FileVersionStore;
import com.telteno.psp.service.su.SoftwareUpdaterVersion;
import com.telteno.psp.service.su.SoftwareUpdatesDbUpdateServiceBase;

import java.time.Instant;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcOperations;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;

@Service("softwareUpdatesDbUpdateService")
public class SoftwareUpdatesDbUpdateServiceImpl extends SoftwareUpdatesDbUpdateServiceBase
        implements SoftwareUpdatesDbUpdateService {

    /** Prefix for all software updates related properties. */
    public static final String SWUP_PREFIX = "fspms.softwareUpdater.";
    /** Property holding the software updates database release date. */
    public static final String SOFTWARE_UPDATER_DB_RELEASE_DATE = SWUP_PREFIX + "dbReleasedAt";
    /** Prefix for fileVersion related properties. */
    private static final String SOFTWARE_UPDATER_FILE_VERSION_PREFIX = SWUP_PREFIX + "%sfileVersion.";

    private final NamedParameterJdbcOperations namedParameterJdbcOperations;
    private final DbOperations dbOperations;
    private final DbUpdateService dbUpdateService;
    private final ApplicationEventPublisher eventPublisher;

    public SoftwareUpdatesDbUpdateServiceImpl(DbOperations dbOperations,
            DbUpdateService dbUpdateService,
            ApplicationEventPublisher eventPublisher) {
        this.dbOperations = Objects.requireNonNull(dbOperations);
        // Wraps dbOperations in a named-parameter template, which getJdbcOperations hands out.
        this.namedParameterJdbcOperations = new NamedParameterJdbcTemplate(dbOperations);
        this.dbUpdateService = dbUpdateService;
        this.eventPublisher = eventPublisher;
    }

    @Override
    public void updateDatabaseReleaseDate(Long releaseDateMillis) {
        // A null date is ignored: nothing is written and no event is published.
        if (releaseDateMillis == null) {
            return;
        }
        // Stored as the decimal string of the value, e.g. 1234 becomes "1234", which
        // getDatabaseReleaseDate parses back.
        dbOperations.updatePmsProperties(FCollections.asMap(FCollections.entry(SOFTWARE_UPDATER_DB_RELEASE_DATE, Long.toString(releaseDateMillis))));
        eventPublisher.publishEvent(new SwupSdkUpdatedEvent());
    }

    public Long getDatabaseReleaseDate() {
        String releaseDateProperty =
                dbOperations.getPmsProperty(SOFTWARE_UPDATER_DB_RELEASE_DATE, String.class);
        // Long.parseLong throws NumberFormatException for null as well as for non-numeric text, so
        // a null or malformed property value both yield null.
        try {
            return Long.parseLong(releaseDateProperty);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public Long getChannelReleaseDate() {
        // Takes the first entry identified as "swup-win-db" among the latest updates and converts
        // its release Instant to epoch milliseconds; when no such entry exists, the locally stored
        // release date is returned instead, which may itself be null.
        return dbUpdateService.getLatestGuts2Updates()
                .stream()
                .filter(u -> u.getIdentifier().equals("swup-win-db"))
                .map(DbUpdate::getReleaseDate)
                .map(Instant::toEpochMilli)
                .findFirst()
                .orElseGet(this::getDatabaseReleaseDate);
    }

    protected NamedParameterJdbcOperations getJdbcOperations() {
        return namedParameterJdbcOperations;
    }

    public String getFileVersion(FileVersionStore.SoftwareUpdaterFile file, SoftwareUpdaterVersion sdkVersion) {
        return dbOperations.getPmsProperty(nameOfFileProperty(file, sdkVersion), String.class);
    }

    public void setFileVersion(
            FileVersionStore.SoftwareUpdaterFile file,
            SoftwareUpdaterVersion sdkVersion,
            String version) {
        dbOperations.updatePmsProperties(
                FCollections.asMap(
                        FCollections.entry(nameOfFileProperty(file, sdkVersion), version)));
    }

    /**
     * Builds the key prefix for one SDK version's file versions: a prefix "v2" gives
     * "fspms.softwareUpdater.v2.fileVersion.", while a null version or blank prefix gives
     * "fspms.softwareUpdater.fileVersion.".
     */
    public static String getFileVersionPrefixProperty(SoftwareUpdaterVersion sdkVersion) {
        return propertyPrefix(SOFTWARE_UPDATER_FILE_VERSION_PREFIX,
                Objects.nonNull(sdkVersion) ? sdkVersion.getPrefix() : "");
    }

    private static String propertyPrefix(String property, String swupVersion) {
        // The format string has one %s slot just before fileVersion; it is filled with the version
        // plus a dot or with nothing, so no empty segment or double dot appears.
        return String.format(property, StringUtils.isBlank(swupVersion) ? "" : swupVersion + ".");
    }

    private String nameOfFileProperty(FileVersionStore.SoftwareUpdaterFile file, SoftwareUpdaterVersion sdkVersion) {
        // Appends the file name to the version prefix, so getFileVersion and setFileVersion
        // address the same property for the same file and SDK version.
        return getFileVersionPrefixProperty(sdkVersion) + file.getFileName();
    }
}
