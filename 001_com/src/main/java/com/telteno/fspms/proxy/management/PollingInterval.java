package com.telteno.fspms.proxy.management;

import com.fasterxml.jackson.databind.JsonNode;
import com.telteno.common.sysconf.SystemConfig;
import com.telteno.fspms.hostinterface.extensions.CosmosExtensionsKt;

import java.util.PrimitiveIterator;
import java.util.Random;

import org.springframework.stereotype.Component;

/**
 * Reads polling interval setting from the database. Provides {@code #next()} method to invoke, which provides random
 * value withing allowed range (pollingInterval / 2) to (pollingInterval + pollingInterval / 2). When user configures
 * new value through cosmos configuration (see {@link #accept(JsonNode)}), the polling interval is updated and saved in
 * the database. Cosmos setting "pmp.general_settings.cosmos.poll_interval" can assume the entire positive range of int
 * values. Values less then or equal to zero are ignored.
 */
@Component
public class PollingInterval implements CosmosSettingsConsumer {
    /**
     * Ten minutes in milliseconds: 10 * 60 * 1000 = 600000.
     */
    private static final long DEFAULT_POLLING_INTERVAL = 10 * 60 * 1000;

    private final SystemConfig systemConfig;

    /**
     * Volatile because accept can replace the iterator while another thread is calling next.
     */
    private volatile PrimitiveIterator.OfLong intervals;

    PollingInterval(SystemConfig systemConfig) {
        this.systemConfig = systemConfig;
        setUpIntervals(getPollingInterval());
    }

    private long getPollingInterval() {
        final long pollingInterval = systemConfig.getLongSetting(PmpSetting.POLLING_INTERVAL, DEFAULT_POLLING_INTERVAL);
        // A stored value of zero or less falls back to the default rather than producing an empty
        // random range.
        return pollingInterval > 0 ? pollingInterval : DEFAULT_POLLING_INTERVAL;
    }

    @Override
    public void accept(JsonNode cosmosSchema) {
        final long oldPollingInterval = getPollingInterval();
        final long newPollingInterval = CosmosExtensionsKt.cosmosValue(cosmosSchema,
                "pmp.general_settings.cosmos.poll_interval").intValue() * 1000L;
        // Non-positive values are ignored, and an unchanged value skips both the write and
        // rebuilding the iterator.
        if (newPollingInterval > 0 && newPollingInterval != oldPollingInterval) {
            systemConfig.setSetting(PmpSetting.POLLING_INTERVAL, Long.toString(newPollingInterval));
            setUpIntervals(newPollingInterval);
        }
    }

    private void setUpIntervals(long pollingInterval) {
        // For 600000 ms the range is 300000 inclusive to 900000 exclusive, because Random.longs
        // excludes the upper bound.
        final long minPollingInterval = pollingInterval / 2;
        final long maxPollingInterval = pollingInterval + pollingInterval / 2;
        // The stream is unbounded, so next never runs out of values.
        intervals = new Random().longs(minPollingInterval, maxPollingInterval).iterator();
    }

    /**
     * Returns a randomized interval in milliseconds, within half to one and a half times the
     * configured interval.
     */
    long next() {
        return intervals.nextLong();
    }
}
