/*
 * Reports how long ago the update service's channel release date was, measured against the
 * injected clock, and flags that age as outdated once it reaches seven whole days.
 */
package com.telteno.fspms.service.swup;

import com.telteno.fspms.api.su.SoftwareUpdatesDbUpdateService;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;

import org.springframework.stereotype.Service;

@Service
public class SwupDatabasesChecker {
    public static final long OUTDATED_AGE_OF_DATABASES_DAYS = 7L;

    private final SoftwareUpdatesDbUpdateService dbUpdateService;
    private final Clock clock;

    public SwupDatabasesChecker(final SoftwareUpdatesDbUpdateService dbUpdateService, final Clock clock) {
        this.dbUpdateService = dbUpdateService;
        this.clock = clock;
    }

    public Duration getDbAge() {
        final Long releaseDate = dbUpdateService.getChannelReleaseDate();

        // The release date is read as epoch milliseconds; when the service has none, the age is
        // null.
        return releaseDate != null ? Duration.between(Instant.ofEpochMilli(releaseDate), clock.instant()) : null;
    }

    public boolean isOutdated() {
        final Duration dbAge = getDbAge();

        // toDays drops partial days, so an age of 6 days 23 hours is not outdated and exactly 7
        // days is; a null age gives false.
        return dbAge != null && dbAge.toDays() >= OUTDATED_AGE_OF_DATABASES_DAYS;
    }
}
