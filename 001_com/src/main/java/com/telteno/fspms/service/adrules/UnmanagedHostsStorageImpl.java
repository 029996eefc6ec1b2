/*
 * Keeps unmanaged AD hosts in the unmanaged_hosts table through SQL run with DbOperations. Each
 * public method runs in a transaction, and the read methods are read-only. updateUnmanagedHosts
 * upserts one rule's computers with a single shared timestamp, then purges that rule's rows
 * carrying any other timestamp. The delete and ignore methods publish
 * UnmanagedHostsCountChangeEvent themselves. updateUnmanagedHosts leaves that event to its caller.
 */
package com.telteno.fspms.service.adrules;

import com.telteno.common.db.JdbcUtils;
import com.telteno.common.util.time.TimeSource;
import com.telteno.fsa.ad.ldap.Computer;
import com.telteno.fsa.ad.ldap.ObjectGuid;
import com.telteno.fspms.db.DbOperations;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("unmanagedHostsStorage")
@Transactional
public class UnmanagedHostsStorageImpl implements UnmanagedHostsStorage {
    private final ApplicationEventPublisher eventPublisher;
    private final DbOperations dbOperations;
    private final TimeSource timeSource;

    public UnmanagedHostsStorageImpl(ApplicationEventPublisher eventPublisher, DbOperations dbOperations, TimeSource timeSource) {
        this.eventPublisher = eventPublisher;
        this.dbOperations = dbOperations;
        this.timeSource = timeSource;
    }

    @Override
    public boolean updateUnmanagedHosts(List<Computer> hosts, int ruleId, AdRuleResults results) {
        long currentTimeStamp = timeSource.getTime();
        results.totalUnmanagedHosts(hosts.size());
        for (Computer host : hosts) {

            // The UPDATE matches on object_guid alone, so a host first stored under another rule
            // is refreshed but keeps its original rule_id and originally_found_time.
            int updatedHosts = dbOperations.update("UPDATE unmanaged_hosts SET distinguished_name = ?, name = ?, operating_system = ?, dns_name = ?, disabled_in_ad = ?, last_updated_time = ? WHERE object_guid = ?",
                    host.getDistinguishedName(), host.getHostName(), host.getOperatingSystem(), host.getDnsName(), host.isDisabled(), currentTimeStamp, host.getGuid().getValue());
            // Zero updated rows means the GUID is new. It is inserted with this rule as owner and
            // with both found and updated times set to now.
            if (updatedHosts == 0) {
                dbOperations.update("INSERT INTO unmanaged_hosts (object_guid, distinguished_name, name, operating_system, dns_name, disabled_in_ad, originally_found_time, last_updated_time, rule_id) "
                                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                        host.getGuid().getValue(), host.getDistinguishedName(), host.getHostName(), host.getOperatingSystem(), host.getDnsName(), host.isDisabled(), currentTimeStamp, currentTimeStamp, ruleId);
                results.newUnmanagedHost(host);
            }
        }
        int deletedHostsCount = deleteObsoleteHosts(ruleId, currentTimeStamp);
        if (deletedHostsCount > 0) {
            results.deletedUnmanagedHosts(deletedHostsCount);
        }
        return deletedHostsCount > 0 || results.getNewUnmanagedHosts().size() > 0;
    }

    /**
     * Removes the rule's rows that the current pass did not touch, that is, computers no longer
     * found in AD.
     */
    private int deleteObsoleteHosts(int ruleId, long currentTimeStamp) {
        return dbOperations.update("DELETE FROM unmanaged_hosts WHERE rule_id = ? AND last_updated_time != ?", ruleId, currentTimeStamp);
    }

    @Override
    public boolean deleteRuleOwnedHosts(int ruleId) {
        boolean deleted = dbOperations.update("DELETE FROM unmanaged_hosts WHERE rule_id = ?", ruleId) > 0;
        notifyHostsCountChanged(deleted);
        return deleted;
    }

    @Transactional(readOnly = true)
    public List<Computer> getUnmanagedHosts() {
        return dbOperations.query("SELECT * FROM unmanaged_hosts", (rs, rowNum) ->
                new Computer(rs.getString("name"), rs.getString("distinguished_name"),
                        rs.getString("operating_system"), null,
                        rs.getString("dns_name"), ObjectGuid.objectGuid(rs.getString("object_guid")),
                        rs.getBoolean("disabled_in_ad"), rs.getLong("originally_found_time"),
                        rs.getLong("last_updated_time"), rs.getBoolean("ignored_by_admin")));
    }

    @Override
    @Transactional(readOnly = true)
    public int getUnmanagedHostsCount() {
        return JdbcUtils.queryForInt(dbOperations, "SELECT COUNT(*) FROM unmanaged_hosts WHERE ignored_by_admin = FALSE AND disabled_in_ad = FALSE");
    }

    /**
     * Runs one batched UPDATE per GUID and always publishes the count event, even when no row
     * matched.
     */
    public void setIgnored(Collection<ObjectGuid> guids, boolean ignored) {
        dbOperations.batchUpdate("UPDATE unmanaged_hosts SET ignored_by_admin = ? WHERE object_guid = ?",
                guids.stream().map(guid -> new Object[]{ignored, guid.getValue()}).collect(Collectors.toList()));
        notifyHostsCountChanged(true);
    }

    @Override
    public boolean deleteHosts(ObjectGuid... guids) {
        boolean deleted = Arrays.stream(dbOperations.batchUpdate("DELETE FROM unmanaged_hosts WHERE object_guid = ?",
                Arrays.stream(guids).map(guid -> new Object[]{guid.getValue()}).collect(Collectors.toList())))
                .anyMatch(count -> count > 0);
        notifyHostsCountChanged(deleted);
        return deleted;
    }

    private void notifyHostsCountChanged(boolean changed) {
        if (changed) {
            eventPublisher.publishEvent(UnmanagedHostsCountChangeEvent.INSTANCE);
        }
    }
}
