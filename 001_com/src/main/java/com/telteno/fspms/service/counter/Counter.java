package com.telteno.fspms.service.counter;

import com.telteno.common.lang.Entity;
import com.telteno.fspms.api.notification.EventType;

import java.util.Objects;

/**
 * Counters that track the amount of traffic download/upload of various parts of the server.
 * All counters are persisted during restarts.
 */
public enum Counter implements Entity<String> {

    /**
     * Amount of all data downloaded from the Internet.
     */
    TOTAL_BYTES_DOWNLOADED_FROM_INTERNET("fspms.counters.traffic.totalBytesDownloadedFromInternet",
            EventType.NETWORK_TRAFFIC_STATISTICS_UPDATED,
            true),

    /**
     * Amount of all data served to clients.
     */
    TOTAL_BYTES_SERVED_TO_CLIENTS("fspms.counters.traffic.totalBytesServedToClients",
            EventType.NETWORK_TRAFFIC_STATISTICS_UPDATED,
            true),

    /**
     * Amount of data downloaded from the Internet within the software update component.
     */
    SWUP_UPDATE_BYTES_DOWNLOADED_FROM_INTERNET("fspms.counters.swup.bytesDownloadedFromInternet",
            EventType.SOFTWARE_UPDATER_CACHE_STATS_UPDATED,
            true),

    /**
     * Amount of data served to clients by the software update component.
     */
    SWUP_UPDATE_BYTES_SERVED_TO_CLIENTS("fspms.counters.swup.bytesServedToClients",
            EventType.SOFTWARE_UPDATER_CACHE_STATS_UPDATED,
            true),

    /**
     * Amount of data downloaded from the upstream server within the installation package component.
     */
    INSTALLATION_PACKAGE_BYTES_DOWNLOADED_FROM_UPSTREAM("fspms.counters.installationPackage.bytesDownloadedFromUpstream",
            null,
            true),

    /**
     * Amount of data served to clients by the installation package component.
     */
    INSTALLATION_PACKAGE_BYTES_SERVED_TO_CLIENTS("fspms.counters.installationPackage.bytesServedToClients",
            null,
            true);

    /**
     * Row key in the counters table, and also the entity id.
     */
    private final String name;
    /**
     * Null means changes to this counter fire no notification event. Counters sharing an event
     * send it only once per batch.
     */
    private final EventType event;
    /**
     * When true, the repository works out byte thresholds from how the size is displayed, so it
     * writes only once the shown value would change.
     */
    private final boolean fileSize;

    Counter(final String name, final EventType event, final boolean fileSize) {
        this.name = Objects.requireNonNull(name);
        this.event = event;
        this.fileSize = fileSize;
    }

    @Override
    public String getId() {
        return name;
    }

    /**
     * @return property name of given counter
     */
    public String getName() {
        return name;
    }

    /**
     * @return event to be fired when counter value is changed
     */
    public EventType getEvent() {
        return event;
    }

    /**
     * @return is this counter change rate is measured in file size units
     */
    public boolean isFileSize() {
        return fileSize;
    }
}
