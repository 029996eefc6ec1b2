package com.telteno.fspms.api.installation;

import java.util.Map;
import java.util.Set;

import org.springframework.security.access.annotation.Secured;

/**
 * Entry point for installation operations pushed by policy to hosts in a domain and its statuses.
 */
public interface PolicyBasedInstallations 
{

    /**
     * Only callers holding ROLE_ADMIN may create operations; the other methods here carry no role
     * restriction.
     */
    @Secured("ROLE_ADMIN")
    long addOperation(
            long domainId,
            InstallationPackageConfig packageConfig,
            final ProductVersion productVersion) throws InstallationPackageNotFoundException;

    /**
     * Returns operation statuses of all operations belonging to given domain
     * @param domainId domain id
     * @return map of operationId -> operation status summary. Never null.
     */
    Map<Long, OperationStatusSummary> getOperationsStatusSummary(long domainId);

    /**
     * @param operationId Operation ID from {@link #getOperationsStatusSummary(long)}
     * @return operation status
     * @throws OperationNotFoundException {@code operationId} does not exist
     */
    OperationStatus getOperationStatusOnHosts(long operationId) throws OperationNotFoundException;

    /**
     * Returns status of all operations affecting given host
     * @param hostId host id
     * @return map of operationId -> operation status affecting given host. Never null.
     */
    Map<Long, HostOperationStatus> getAllOperationsStatusOnHost(long hostId);

    /**
     * Checks Hosts installed products for those matching {@link InstallationPackage#getTargetProduct() }
     * and product version being less than {@link InstallationPackage#getProductVersion() }, also checks if
     * host has already upgrade operation in progress
     *
     * @param hostId host id
     * @return Set of operationId's that are applicable to given host. Never null.
     */
    Set<Long> getApplicableOperations(long hostId);
}
