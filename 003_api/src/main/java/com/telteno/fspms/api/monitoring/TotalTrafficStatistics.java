package com.telteno.fspms.api.monitoring;

import com.telteno.common.lang.ObjectUtils;

import java.io.Serializable;

/**
 * Bytes downloaded from the internet and served to hosts since the counters were last reset.
 */
public final class TotalTrafficStatistics implements Serializable {
    private static final long serialVersionUID = -5206735812734612983L;

    private final long bytesDownloadedFromInternet;
    private final long bytesServedToClients;
    private final long resetTime;

    /**
     * All three arguments are longs, so passing them in the wrong order still compiles. The order
     * is downloaded, served, reset time.
     */
    public TotalTrafficStatistics(long bytesDownloadedFromInternet, long bytesServedToClients, long resetTime) {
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

    /**
     * Time of the last reset (or of the counters' creation).
     */
    public long getResetTime() {
        return resetTime;
    }

    @Override
    public String toString() {
        return ObjectUtils.reflectionToString(this);
    }
}
