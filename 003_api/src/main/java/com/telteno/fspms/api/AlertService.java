package com.telteno.fspms.api;

import com.telteno.commons.java.spring.security.AdminIsRoot;

import org.springframework.security.access.annotation.Secured;

/**
 * Service for managing alerts.
 *
 * @param <C> type of configuration supported by this alert type
 */
public interface AlertService<C> {

    /**
     * Changing the configuration requires the admin role; reading it through getConfig carries no
     * role check.
     */
    @Secured("ROLE_ADMIN")
    @AdminIsRoot
    void setConfig(C config);

    C getConfig();
}
