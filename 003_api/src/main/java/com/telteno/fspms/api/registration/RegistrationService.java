package com.telteno.fspms.api.registration;

import com.telteno.common.monitoring.Monitored;
import com.telteno.commons.java.spring.security.AdminIsRoot;

import org.springframework.security.access.annotation.Secured;

/**
 * Registration state and actions for the PM itself. Mutating calls need ROLE_ADMIN, and most calls
 * also carry AdminIsRoot.
 */
@Monitored
public interface RegistrationService {

    /**
     * Get the PM's current registration status.
     * To check whether the PM is eligible for commercial support, use {@link #isPmInEvaluationMode()} instead.
     *
     * @return registration status for the PM itself.
     */
    @AdminIsRoot
    Registration getRegistration();

    /**
     * Check whether the PM is running in evaluation mode.
     * @return true whenever there is an active evaluation license.
     */
    boolean isPmInEvaluationMode();

    /**
     * @return true if PM administrator current registration status requires some action.
     */
    boolean registrationStateRequiresAction();

    /**
     * Confirm using PM in evaluation mode.
     * Renew evaluation if it expired.
     */
    @Secured( "ROLE_ADMIN" )
    @AdminIsRoot
    void confirmEvaluation();

    /**
     * Register PM installation online
     *
     * @param registrationKey registration code
     * @return true if a successful registration has been made.
     * @throws NoConnectionException if there is no connection to registration servers.
     */
    @Secured( "ROLE_ADMIN" )
    @AdminIsRoot
    boolean register(String registrationKey)
            throws NoConnectionException;

    /**
     * Get ID of PM installation.
     */
    @AdminIsRoot
    String getInstallationId();

    /**
     * @return customer ID of PM's registration, <code>null</code> if not registered.
     */
    @AdminIsRoot
    String getCustomerNumber();

    /**
     * @return the timestamp of last registration attempt
     */
    @AdminIsRoot
    long getLastRegistrationTime();

    @AdminIsRoot
    String getRegistrationServerAddress();

}
