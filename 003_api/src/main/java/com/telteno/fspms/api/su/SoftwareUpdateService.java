/*
 * Monitored service that adds domain-scoped software update queries to the common service. It
 * covers missing updates per domain or host, counts filtered by category and severity, lookup by
 * ids, installer presence and supported vendors. Parameters marked @UserOwnsDomains carry the
 * domain ids subject to the ownership check.
 */
package com.telteno.fspms.api.su;

import com.telteno.common.monitoring.Monitored;
import com.telteno.fspms.api.security.UserOwnsDomains;
import com.telteno.psp.service.su.Category;
import com.telteno.psp.service.su.CommonSoftwareUpdateService;
import com.telteno.psp.service.su.Severity;
import com.telteno.psp.service.su.SoftwareUpdate;
import com.telteno.psp.service.su.Vendor;

import java.io.OutputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;

@Monitored
public interface SoftwareUpdateService extends CommonSoftwareUpdateService {

    List<SoftwareUpdate> getMissingUpdatesForDomains(@UserOwnsDomains long... domainIds);

    Map<SoftwareUpdate, SoftwareUpdateStatus> getMissingUpdatesForHost(@UserOwnsDomains long domainId, boolean includeExcludedUpdates);

    Map<SoftwareUpdate, Map<Long, SoftwareUpdateStatus>> getMissingUpdatesForDomain(@UserOwnsDomains long domainId, boolean includeExcludedUpdates);

    /**
     * Writes its result to out rather than returning it, and is wrapped by
     * SoftwareUpdateQueries.getUpdateStatusForHostsQuery, which reads the stream as a Long to
     * SoftwareUpdateStatus map.
     */
    void getUpdateStatusForHosts(OutputStream out, int softwareUpdateId, long... domainIds);

    /**
     * Streams its result like the method above, and is read back as a list of SoftwareUpdate by
     * SoftwareUpdateQueries.getMatchingUpdatesQuery.
     */
    void getMatchingSecurityUpdates(OutputStream out, ExclusionRule exclusionRule);

    int getMissingUpdatesCountForDomains(@UserOwnsDomains long[] domainIds, Category category, Severity severity);

    int getMissingUpdatesCountForHostWithoutExcluded(@UserOwnsDomains long domainId, Category category, Severity severity);

    List<SoftwareUpdate> getSoftwareUpdatesByIds(Collection<Integer> ids);

    boolean isSoftwareUpdaterInstalledOnAnyHost();

    List<Vendor> getSupportedSoftwareVendors();
}
