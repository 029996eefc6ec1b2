/*
 * Starts an install-updates operation aimed at the hosts in the given domains that miss any of the
 * given updates, then records which updates belong to that operation. A
 * MissingSoftwareUpdateHostSelector picks the targets, and the operation is started under the
 * system user. When the returned id is zero or above, one software_update_operations row per
 * update is written in a batch within the same class-level transaction.
 */
package com.telteno.fspms.service.swup;

import com.telteno.common.util.FCollections;
import com.telteno.fspms.api.operations.OperationService;
import com.telteno.fspms.api.su.SoftwareUpdateOperationService;
import com.telteno.fspms.auth.AuthUtils;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.domain.DomainTreeRepository;
import com.telteno.psp.service.su.SoftwareUpdate;
import com.telteno.psp.service.su.SoftwareUpdateUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Transactional
@Service("softwareUpdateOperationService")
public class SoftwareUpdateOperationServiceImpl implements SoftwareUpdateOperationService {
  private final DbOperations dbOperations;
  private final OperationService operationService;
  private final DomainTreeRepository domainTreeRepository;

  public SoftwareUpdateOperationServiceImpl(DbOperations dbOperations,
                                            OperationService operationService,
                                            DomainTreeRepository domainTreeRepository
  ) {
    // A missing collaborator makes construction fail at once with NullPointerException.
    this.dbOperations = Objects.requireNonNull(dbOperations);
    this.operationService = Objects.requireNonNull(operationService);
    this.domainTreeRepository = Objects.requireNonNull(domainTreeRepository);
  }

  public void installUpdatesOnAllHostsInDomains(List<SoftwareUpdate> softwareUpdates, long... domainIds) {
    // The operation is started under the system user rather than the caller's identity. Its single
    // parameter entry is built from the update list, and the selector receives the same updates
    // and domain ids.
    Long operationId = AuthUtils.getAsSystemUser(() ->
      operationService.startOperation("1.3.6.1.4.1.2213.59.3.20.1", FCollections.asMap(
          FCollections.entry("1.3.6.1.4.1.2213.59.3.20.20",
              SoftwareUpdateUtils.createInstallUpdateParameters(softwareUpdates))),
          null, new MissingSoftwareUpdateHostSelector(domainTreeRepository, dbOperations, softwareUpdates, domainIds)));

    // Linking rows are written only for ids of zero or above, and a negative id leaves the table
    // untouched.
    if (operationId >= 0L) {
      addSoftwareUpdateOperations(operationId, softwareUpdates);
    }
  }

  private void addSoftwareUpdateOperations(Long operationId, List<SoftwareUpdate> softwareUpdates) {
    // Each row is [update id, operation id], matching the placeholder order. Updates 7 and 9 with
    // operation 42 give (7, 42) and (9, 42), and an empty list sends an empty batch.
    List<Object[]> softwareUpdateOperations = new ArrayList<>(softwareUpdates.size());
    for (SoftwareUpdate softwareUpdate : softwareUpdates) {
      softwareUpdateOperations.add(new Object[] {softwareUpdate.getId(), operationId});
    }
    dbOperations.batchUpdate(
            "INSERT INTO software_update_operations (software_update_id, operation_id) VALUES (?, ?)",
            softwareUpdateOperations);
  }
}
