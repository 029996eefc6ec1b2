package com.telteno.fspms.api.reporting

import org.springframework.security.access.annotation.Secured

interface ScheduledReportsConfigurationService {

    /**
     * Fetch configuration of the reports by given parameters
     * @param onlyPendingDelivery Fetch only reports that scheduler should send soon
     */
    fun getConfigurations(onlyPendingDelivery: Boolean = false): List<SchedulerConfiguration>

    /**
     * @return whether a mail server is configured in the system
     */
    fun isMailServerConfigured(): Boolean

    /**
     * Requires ROLE_ADMIN for callers that go through a Spring Security proxy; reads are not
     * restricted here.
     */
    @Secured("ROLE_ADMIN")
    fun updateConfiguration(configuration: SchedulerConfiguration)

    @Secured("ROLE_ADMIN")
    fun delete(configId: Long)
}
