/*
 * Pulls virus-database update descriptions from a Backweb client. It initialises the client, lists
 * its presentations, downloads each presentation's info.iad file and parses it into a DbUpdate,
 * keeping only the greatest update per identifier. Along the way it stores the Backweb ID parsed
 * from the client details in system config when that ID has changed. Both public entry points
 * share the private fetch: getUpdates returns a list and swallows every failure, while
 * checkClientAndFillUpdateTimes fills a caller's map with identifier to release-epoch-second pairs
 * and reports success as a boolean.
 */
package com.telteno.fspms.service.dbupdate;

import com.telteno.backweb.client.BackwebClient;
import com.telteno.backweb.client.Presentation;
import com.telteno.backweb.util.BwMessageUtils;
import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.common.sysconf.Setting;
import com.telteno.common.sysconf.SystemConfig;
import com.telteno.fspms.api.dbupdate.DbUpdate;
import com.telteno.fspms.api.dbupdate.DbUpdateImpl;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class BackwebDbUpdateFetcher {
    private static final Logger logger = LoggerFactory.getLogger(ClassExtensionsKt.thisClass());

    /**
     * Setting key under which the Backweb ID last reported by the client is stored.
     */
    public static final Setting FSPMS_BACKWEB_ID = () -> "fspms.backweb.id";

    private final BackwebClient backwebClient;
    private final SystemConfig systemConfig;

    public BackwebDbUpdateFetcher(SystemConfig systemConfig, BackwebClient backwebClient) {
        this.systemConfig = systemConfig;
        this.backwebClient = backwebClient;
    }

    public List<DbUpdate> getUpdates() {
        // Boolean.getBoolean reads the JVM system property named it, and only the value true (in
        // any case) skips the fetch.
        if (Boolean.getBoolean("it")) {
            // if running in test run configuration skip backweb updates
            return Collections.emptyList();
        }
        try {
            // Copies the map's values into a standalone list. Any Throwable from client init or
            // listing yields an empty list, so callers cannot tell a failure from having no
            // updates.
            return new ArrayList<>(getUpdatesIfBackwebAvailable());
        } catch (Throwable e) {
            logger.error("Failed to read infopaks", e);
            return Collections.emptyList();
        }
    }

    public boolean checkClientAndFillUpdateTimes(Map<String, Long> updates) {
        try {
            // Keys are unique because the fetch already collapsed updates per identifier, so toMap
            // cannot hit a duplicate key. Entries already in the caller's map with the same
            // identifier are overwritten.
            updates.putAll(
                    getUpdatesIfBackwebAvailable().stream()
                            .collect(Collectors.toMap(DbUpdate::getIdentifier, v -> v.getReleaseDate().getEpochSecond()))
            );
            return true;
        } catch (IOException | InterruptedException e) {
            logger.error("Failed to read infopaks", e);
            return false;
        }
    }

    private Collection<DbUpdate> getUpdatesIfBackwebAvailable() throws IOException, InterruptedException {
        byte[] clientDetails = backwebClient.initBwClient();
        Set<Presentation> allPresentations = backwebClient.getPresentations(clientDetails);

        String freshBackwebId = BwMessageUtils.parseDetails(clientDetails, BwMessageUtils.BACKWEB_ID_PATTERN);
        // Writes the setting only when the parsed ID is non-null and differs from the stored one,
        // so an unchanged ID causes no config write.
        if (Objects.nonNull(freshBackwebId) && !freshBackwebId.equals(systemConfig.getSetting(FSPMS_BACKWEB_ID))) {
            systemConfig.setSetting(FSPMS_BACKWEB_ID, freshBackwebId);
        }

        Map<String, DbUpdate> updates = new HashMap<>();
        for (Presentation prs : allPresentations) {
            logger.info("Making block req message: " + prs.toString());
            try {
                InputStream iadStream = backwebClient.getPresentationFile(prs.getPrsId(), prs.getPrsCookie(), "info.iad", prs.getBlockSize());
                DbUpdateImpl dbUpdate = InfoIadParser.parseDbUpdate(iadStream);
                if (dbUpdate != null) {
                    DbUpdate other = updates.get(dbUpdate.getIdentifier());
                    // When presentations share an identifier, Collections.max keeps the greater
                    // one under DbUpdate's natural ordering; for example, identifiers A, A and B
                    // from three presentations leave two entries.
                    updates.put(dbUpdate.getIdentifier(), other == null ? dbUpdate : Collections.max(Arrays.asList(dbUpdate, other)));
                }
            } catch (Throwable e) {
                logger.error("Failed to read infopak", e);
            }
        }
        return updates.values();
    }
}
