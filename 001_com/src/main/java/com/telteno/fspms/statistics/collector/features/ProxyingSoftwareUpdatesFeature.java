/*
 * Reports software update cache usage as JSON. It combines traffic totals from one statistics
 * snapshot with the maximum and current cache sizes, which are read separately from the service.
 */
package com.telteno.fspms.statistics.collector.features;

import com.telteno.common.json.util.JsonUtils;
import com.telteno.fspms.api.su.CacheUsageStatistics;
import com.telteno.fspms.api.su.SoftwareUpdateCacheService;
import com.telteno.fspms.statistics.collector.ItemValue;
import com.google.common.collect.ImmutableMap;

public class ProxyingSoftwareUpdatesFeature implements ItemValue {

    private final SoftwareUpdateCacheService cacheService;

    public ProxyingSoftwareUpdatesFeature(SoftwareUpdateCacheService cacheService) {
        this.cacheService = cacheService;
    }

    @Override
    public String getValue() {
        CacheUsageStatistics stats = cacheService.getCacheUsageStatistics();
        long downloaded = stats.getBytesDownloadedFromInternet();
        long served = stats.getBytesServedToClients();

        return JsonUtils.toJson(ImmutableMap.of(
                "used", downloaded > 0 || served > 0,
                "downloaded", downloaded,
                "served", served,
                "maxCacheSize", cacheService.getMaxCacheSize(),
                "usedCacheSize", cacheService.getUsedCacheSize()));
    }
}
