/*
 * Storage for AD computers that match no managed domain, adding per-rule sync updates and
 * deletions by rule or GUID to the read-only view.
 */
package com.telteno.fspms.service.adrules;

import com.telteno.fsa.ad.ldap.Computer;
import com.telteno.fsa.ad.ldap.ObjectGuid;
import com.telteno.fspms.api.adrules.UnmanagedHostsReadOnlyStorage;

import java.util.List;

public interface UnmanagedHostsStorage extends UnmanagedHostsReadOnlyStorage {
    boolean updateUnmanagedHosts(List<Computer> hosts, int ruleId, AdRuleResults results);
    boolean deleteRuleOwnedHosts(int ruleId);
    boolean deleteHosts(ObjectGuid... guids);
}
