/*
 * Contract for managing operations: starting them for domains or for a host selector, cancelling a
 * whole operation or a single host operation, and streaming operation lists and per-host statuses
 * to an OutputStream. It also reads an aggregate status and cleans up operations. Access rules are
 * declared with Spring Security @Secured roles, and @UserOwnsDomains marks the domain arguments.
 */
package com.telteno.fspms.api.operations;

import com.telteno.common.monitoring.Monitored;
import com.telteno.fspms.api.domain.HostSelector;
import com.telteno.fspms.api.security.UserOwnsDomains;

import java.io.OutputStream;
import java.util.Map;

import org.springframework.security.access.annotation.Secured;

@Monitored
public interface OperationService {

	@Secured("ROLE_ADMIN")
	void cancelOperation(@UserOwnsDomains long domainId, String operationId);

	@Secured("ROLE_ADMIN")
	void cancelHostOperation(@UserOwnsDomains long domainId, long hostOperationId);

	@Secured("ROLE_ADMIN")
	long startOperation(String operationName, Map<String, String> parameters, String operationResultOid, @UserOwnsDomains long... domainIds);

	/**
	 * This overload starts the same kind of operation, but it picks hosts through a HostSelector
	 * and requires ROLE_INTERNAL_USER instead of ROLE_ADMIN.
	 */
	@Secured("ROLE_INTERNAL_USER")
	long startOperation(String operationName, Map<String, String> parameters, String operationResultOid, HostSelector hostSelector);

	void getOperations(OutputStream out, @UserOwnsDomains long... domainIds);

	void getHostOperationsStatus(OutputStream out, String operationId, @UserOwnsDomains long domainId);

	ExtendedOperationStatus getOperationStatus(String typeOid, @UserOwnsDomains long... domainIds);

	@Secured("ROLE_ADMIN")
	void cleanUpOperations();
}
