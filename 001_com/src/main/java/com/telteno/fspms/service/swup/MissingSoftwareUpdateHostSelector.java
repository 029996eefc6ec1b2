/*
 * Selects, for an operation, the hosts under the given domains that have at least one of the given
 * software updates recorded as missing. All inputs are fixed at construction, and addHostsTo does
 * the work in one query pass. It resolves the descendant hosts of the domains and collects the
 * update ids. Each matching computer id is then pushed into the caller's HostSelection.
 */
package com.telteno.fspms.service.swup;

import com.telteno.common.db.splitter.NamedParameterQuerySplitter;
import com.telteno.common.util.FCollections;
import com.telteno.fspms.api.domain.HostSelection;
import com.telteno.fspms.api.domain.HostSelector;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.domain.DomainTreeRepository;
import com.telteno.psp.service.su.SoftwareUpdate;

import java.util.Collection;
import java.util.stream.Collectors;

final class MissingSoftwareUpdateHostSelector implements HostSelector {

  private final DomainTreeRepository domainTreeRepository;
  private final long[] domainIds;
  private final Collection<SoftwareUpdate> softwareUpdates;
  private final NamedParameterQuerySplitter querySplitter;

  public MissingSoftwareUpdateHostSelector(final DomainTreeRepository domainTreeRepository, final DbOperations dbOperations,
                                           final Collection<SoftwareUpdate> softwareUpdates, final long... domainIds) {
    this.domainTreeRepository = domainTreeRepository;
    this.domainIds = domainIds;
    this.softwareUpdates = softwareUpdates;
    // A method reference is passed, so the splitter asks dbOperations for its JDBC operations when
    // it runs a query, not here.
    this.querySplitter = new NamedParameterQuerySplitter(dbOperations::getNamedParameterJdbcOperations);

  }

  @Override
  public void addHostsTo(HostSelection selection) {
    // The descendant host list goes in as the named split parameter, and the update ids go in the
    // fixed parameter map. Each row's first column, the computer id, is added to the selection as
    // it is read, and nothing is returned.
    querySplitter.query(
            "SELECT DISTINCT msu.computer_id FROM missing_software_updates AS msu WHERE msu.computer_id IN (:descendants) AND msu.software_update_id IN (:updates)",
            "descendants", domainTreeRepository.getDescendantHosts(domainIds),
            FCollections.asMap(
                    FCollections.entry("updates",
                            softwareUpdates.stream().map(SoftwareUpdate::getId).collect(Collectors.toList()))),
            rs -> selection.addHost(rs.getLong(1)));
  }
}
