package com.telteno.fspms.api.su;

import com.telteno.common.monitoring.Monitored;
import com.telteno.commons.java.spring.security.AdminIsRoot;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.springframework.security.access.annotation.Secured;

/**
 * Size and statistics getters need no role; changing size or resetting statistics needs ROLE_ADMIN
 * and the AdminIsRoot check.
 */
@Monitored
public interface SoftwareUpdateCacheService {
    /* make sure that corresponding local version contains @Secured annotation
     * and add @AdminIsRoot annotation too !
     */
    @Secured("ROLE_ADMIN")
    @AdminIsRoot
    void setMaxCacheSize(long size);

    /**
     * Returns the configured limit, which may differ from the current usage reported by
     * getUsedCacheSize.
     */
    long getMaxCacheSize();

    long getUsedCacheSize();

    CacheUsageStatistics getCacheUsageStatistics();

    /* make sure that corresponding local version contains @Secured annotation
     * and add @AdminIsRoot annotation too !
     */
    @Secured("ROLE_ADMIN")
    @AdminIsRoot
    void resetCacheUsageStatistics();

    /* make sure that corresponding local version contains @Secured annotation ! */
    @Secured("ROLE_ADMIN")
    boolean importFileToCache(InputStream srcStream, String srcFileName, long streamSize);

    /* make sure that corresponding local version contains @Secured annotation ! */
    @Secured("ROLE_ADMIN")
    void clearCacheForResources(List<String> resourceKeys);

    /* make sure that corresponding local version contains @Secured annotation ! */
    @Secured("ROLE_ADMIN")
    Map<Long, SwupManualCacheEntry> getManualDeliveryUpdateEntries();
}
