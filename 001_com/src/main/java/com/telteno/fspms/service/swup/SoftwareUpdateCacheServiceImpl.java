/*
 * Exposes the software update cache's limits, usage and contents as a Spring service whose public
 * methods run in transactions, read-only for the two marked readers. The maximum size is kept in
 * system configuration as a string setting. Used space, file import and resource removal are
 * handed to SwupUpdateCacheService. Traffic figures come from two counters in the counter
 * repository, and they are reset together. Manual delivery entries are returned with their
 * SoftwareUpdate attached through the update service's digest and id dictionaries.
 */
package com.telteno.fspms.service.swup;

import com.telteno.common.lang.AssertUtils;
import com.telteno.common.sysconf.SystemConfig;
import com.telteno.fspms.api.su.CacheUsageStatistics;
import com.telteno.fspms.api.su.SoftwareUpdateCacheService;
import com.telteno.fspms.api.su.SoftwareUpdateService;
import com.telteno.fspms.api.su.SwupManualCacheEntry;
import com.telteno.fspms.service.counter.Counter;
import com.telteno.fspms.service.counter.CounterRepository;
import com.telteno.fspms.service.counter.CounterState;
import com.telteno.fspms.service.swup.update.SwupCacheSetting;
import com.telteno.fspms.service.swup.update.SwupUpdateCacheService;
import com.telteno.psp.service.su.SoftwareUpdate;

import java.io.InputStream;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Software update cache configuration.
 */
@Service("softwareUpdaterCacheConfig")
@Transactional
public class SoftwareUpdateCacheServiceImpl implements SoftwareUpdateCacheService {
    private final SystemConfig systemConfig;
    private final SoftwareUpdateService softwareUpdateService;
    private final SwupUpdateCacheService swupUpdateCache;
    private final CounterRepository counterRepository;

    public SoftwareUpdateCacheServiceImpl(final SystemConfig systemConfig, final SoftwareUpdateService softwareUpdateService,
                                          final SwupUpdateCacheService swupUpdateCache,
                                          final CounterRepository counterRepository) {
        this.systemConfig = systemConfig;
        this.softwareUpdateService = softwareUpdateService;
        this.swupUpdateCache = swupUpdateCache;
        this.counterRepository = counterRepository;
    }

    @Override
    public void setMaxCacheSize(final long size) {
        // Only positive sizes pass the check, so zero or a negative value is rejected before the
        // setting is written. The value is stored in decimal and read back with getLongSetting.
        AssertUtils.checkParam(size > 0);
        systemConfig.setSetting(SwupCacheSetting.MAX_CACHE_SIZE, Long.toString(size));
    }

    @Override
    @Transactional(readOnly = true)
    public long getMaxCacheSize() {
        return systemConfig.getLongSetting(SwupCacheSetting.MAX_CACHE_SIZE);
    }

    @Override
    public long getUsedCacheSize() {
        return swupUpdateCache.getUsedDiskSpace();
    }

    @Override
    @Transactional(readOnly = true)
    public CacheUsageStatistics getCacheUsageStatistics() {
        // Both counters are loaded in one call. The reset time is taken from the downloaded
        // counter alone, which matches the served counter because resetCacheUsageStatistics resets
        // the two together. For example, 500 downloaded and 2000 served give statistics (500,
        // 2000, downloaded reset time).
        Map<Counter, CounterState> counters = counterRepository.getCounterStates(Counter.SWUP_UPDATE_BYTES_DOWNLOADED_FROM_INTERNET,
                Counter.SWUP_UPDATE_BYTES_SERVED_TO_CLIENTS);
        return new CacheUsageStatistics(counters.get(Counter.SWUP_UPDATE_BYTES_DOWNLOADED_FROM_INTERNET).getValue(),
                counters.get(Counter.SWUP_UPDATE_BYTES_SERVED_TO_CLIENTS).getValue(),
                counters.get(Counter.SWUP_UPDATE_BYTES_DOWNLOADED_FROM_INTERNET).getResetTime());
    }

    public void resetCacheUsageStatistics() {
        counterRepository.resetCounters(Counter.SWUP_UPDATE_BYTES_DOWNLOADED_FROM_INTERNET, Counter.SWUP_UPDATE_BYTES_SERVED_TO_CLIENTS);
    }

    public boolean importFileToCache(InputStream inputStream, String uri, long manualLinkId) {
        // URI.create throws IllegalArgumentException for a malformed string, so nothing is stored
        // in that case. The boolean result comes straight from storeFromFile.
        return swupUpdateCache.storeFromFile(URI.create(uri), inputStream, manualLinkId);
    }

    public void clearCacheForResources(List<String> uris) {
        // The whole URI array is built before cleanResource is called, so one malformed string
        // aborts the call before any resource is cleaned.
        swupUpdateCache.cleanResource(true, uris.stream().map(URI::create).toArray(URI[]::new));
    }

    public Map<Long, SwupManualCacheEntry> getManualDeliveryUpdateEntries() {
        Map<Long, SwupManualCacheEntry> cachedEntries = swupUpdateCache.getManualDeliveryCacheEntries();

        if (cachedEntries.isEmpty()) {
            return Collections.emptyMap();
        } else {
            // Keys are kept, and each value is rebuilt. The entry's digest is looked up in reverse
            // in the digest dictionary to get the update id, that id is looked up in the update
            // dictionary, and a new entry combines the cached entry with the SoftwareUpdate. Both
            // dictionaries are fetched again for every entry.
            return cachedEntries.entrySet().stream().collect(
                Collectors.toMap(
                    Map.Entry::getKey,
                    e -> {
                        SwupManualCacheEntry cacheEntry = e.getValue();
                        Integer softwareUpdateId = softwareUpdateService.getSoftwareUpdateDigestDictionary().getKey(cacheEntry.getSoftwareUpdateDigest());
                        SoftwareUpdate softwareUpdate = softwareUpdateService.getSoftwareUpdateDictionary().get(softwareUpdateId);
                        return new SwupManualCacheEntry(cacheEntry, softwareUpdate);
                    }
                )
            );
        }
    }
}
