/*
 * Immutable, serializable snapshot of two byte counters, downloaded from the internet and served
 * to clients, plus the time they were last reset. SoftwareUpdateCacheService returns it from
 * getCacheUsageStatistics, and toString renders the fields by reflection.
 */
package com.telteno.fspms.api.su;

import com.telteno.common.lang.ObjectUtils;

import java.io.Serializable;

public final class CacheUsageStatistics implements Serializable {

    /**
     * A fixed id keeps the serialized form stable across builds while the fields stay compatible.
     */
    private static final long serialVersionUID = -939350110448513164L;

    private final long bytesDownloadedFromInternet;
    private final long bytesServedToClients;
    private final long resetTime;

    public CacheUsageStatistics(long bytesDownloadedFromInternet, long bytesServedToClients, long resetTime) {
        this.bytesDownloadedFromInternet = bytesDownloadedFromInternet;
        this.bytesServedToClients = bytesServedToClients;
        this.resetTime = resetTime;
    }

    public long getBytesDownloadedFromInternet() {
        return bytesDownloadedFromInternet;
    }

    public long getBytesServedToClients() {
        return bytesServedToClients;
    }

    public long getResetTime() {
        return resetTime;
    }

    @Override
    public String toString() {
        return ObjectUtils.reflectionToString(this);
    }
}
