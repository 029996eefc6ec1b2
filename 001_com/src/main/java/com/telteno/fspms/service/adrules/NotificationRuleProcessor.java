/*
 * Finds the computers under a rule's directory container that are not managed hosts. process
 * resolves the container address, queries every computer object there, reports the count, drops
 * computers whose GUID is in the managed set, and hands the rest to UnmanagedHostsStorage with the
 * rule id. Directory failures come back as RuleExecutionException.
 */
package com.telteno.fspms.service.adrules;

import com.telteno.fsa.ad.ldap.Computer;
import com.telteno.fsa.ad.ldap.Credentials;
import com.telteno.fsa.ad.ldap.LdapDirectoryService;
import com.telteno.fsa.ad.ldap.LdapException;
import com.telteno.fsa.ad.ldap.ObjectGuid;
import com.telteno.fspms.api.adrules.AdRule;
import com.telteno.fspms.api.adrules.RuleExecutionException;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class NotificationRuleProcessor {

  private final LdapDirectoryService ldapDirectory;
  private final AdContainerAddressResolver addressResolver;
  private final UnmanagedHostsStorage unmanagedHosts;

  /**
   * The injected constructor builds the address resolver from the same directory service. The
   * package-private constructor takes all three collaborators directly.
   */
  @Inject
  public NotificationRuleProcessor(UnmanagedHostsStorage unmanagedHosts,
			LdapDirectoryService ldapDirectoryService) {
    this(ldapDirectoryService,
        new AdContainerAddressResolver(ldapDirectoryService),
        unmanagedHosts);
  }

  NotificationRuleProcessor(LdapDirectoryService ldapDirectory,
      AdContainerAddressResolver addressResolver, UnmanagedHostsStorage unmanagedHosts) {
    this.ldapDirectory = ldapDirectory;
    this.addressResolver = addressResolver;
    this.unmanagedHosts = unmanagedHosts;
  }

  public AdRuleResults process(AdRule rule, Credentials credentials, Set<ObjectGuid> managedHostsGuids)
      throws RuleExecutionException {
    AdRuleResults results = new AdRuleResults();

    try {
      // This runs as a paged subtree search, and the mapper picks the returned attributes. If the
      // username fails the format check, the query throws IllegalArgumentException, which is not
      // wrapped here.
      List<Computer> allComputers = ldapDirectory.query(
          addressResolver.getAddress(rule, credentials), credentials,
          "(objectCategory=computer)", Computer.computerMapper());
      results.foundAdHosts(allComputers.size());

      // Find unmanaged hosts.
      List<Computer> unmanagedComputers = findUnmanagedComputers(allComputers, managedHostsGuids);
      // The same results object is passed along and then returned.
      unmanagedHosts.updateUnmanagedHosts(unmanagedComputers, rule.getRuleId(), results);
      
      return results;
    } catch (LdapException ex) {
      throw new RuleExecutionException(ex);
    }
  }

  private List<Computer> findUnmanagedComputers(List<Computer> computers, Set<ObjectGuid> managedHostsGuids) {
    // An empty managed set makes every found computer unmanaged.
    return computers.stream()
        // Find unmanaged hosts comparing AD GUID to the PMS target objectID.
        .filter(c -> !managedHostsGuids.contains(c.getGuid()))
        .collect(Collectors.toList());
  }
}
