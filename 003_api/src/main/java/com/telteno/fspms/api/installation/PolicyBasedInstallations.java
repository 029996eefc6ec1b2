package com.telteno.fspms.api.installation;

import com.telteno.common.monitoring.Monitored;
import com.telteno.fspms.api.security.UserOwnsDomains;
import com.telteno.fspms.api.security.UserOwnsInstallationOperation;

import java.util.Map;
import java.util.Set;

import org.springframework.security.access.annotation.Secured;

/**
 * Interface for managing installations.
 */
@Monitored
public interface PolicyBasedInstallations {
    /**
     * Adds new policy-based installation operation.
     *
     * @param domainId
     *            id of domain for which operation will be created
     * @param packageConfig
     *            installation package config that contains operation related data
     * @param packageVersion
     *            product version
     * @throws InstallationPackageNotFoundException
     * @return operation id
     */
    @Secured({ "ROLE_ADMIN" })
    public long addOperation(@UserOwnsDomains long domainId, InstallationPackageConfig packageConfig, ProductVersion packageVersion) throws InstallationPackageNotFoundException;

    /**
     * Gets statuses for all installation operations in the domain.
     *
     * @param domainId
     *            domain id
     * @return installation operation statuses
     */
    public Map<Long, InstallationOperationStatusSummary> getOperationsStatusSummary(@UserOwnsDomains long domainId);

    /**
     * Gets status for installation operation for all hosts in the domain.
     *
     * @param operationId
     *            operation id
     * @throws InstallationOperationNotFoundException
     * @return installation operation on hosts
     */
    public InstallationOperationStatus getOperationStatusOnHosts(@UserOwnsInstallationOperation long operationId) throws InstallationOperationNotFoundException;

    /**
     * Gets all installation operations performed on host.
     *
     * @param winNameHash
     *            hashed win name of host
     * @return all installation operations performed on host
     */
    public Map<Long, HostInstallationOperationStatus> getAllOperationsStatusOnHost(@UserOwnsDomains long winNameHash);
    
    /**
     * Gets ids of operations that are applicable and visible for user who is within domain specified by ID.
     * 
     * @param domainId
     *            ID of domain
     * @return
     *            set of applicable and visible operation IDs
     */
    public Set<Long> getApplicableOperations(@UserOwnsDomains long domainId);
}
