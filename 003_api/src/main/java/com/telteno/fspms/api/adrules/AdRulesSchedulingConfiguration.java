package com.telteno.fspms.api.adrules;

import com.telteno.common.monitoring.Monitored;
import com.telteno.commons.java.spring.security.AdminIsRoot;

import org.springframework.security.access.annotation.Secured;

/**
 * It is responsible for persisting common execution rate for all the ADrules
 */
@Monitored
public interface AdRulesSchedulingConfiguration {

    /**
     * Save new rules execution rate
     *
     * @param newExecutionRate the new execution rate
     */
    @Secured("ROLE_ADMIN")
    @AdminIsRoot
    void saveExecutionRate(long newExecutionRate);

    /**
     * Load common execution rate for all ad rules
     *
     * @return the common execution rate
     */
    @AdminIsRoot
    long loadExecutionRate();
}
