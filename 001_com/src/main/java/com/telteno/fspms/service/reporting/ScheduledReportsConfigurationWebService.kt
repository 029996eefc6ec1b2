/*
 * Extends the reporting service API with reactive, domain-scoped operations for managing
 * scheduled-report configurations. @Secured limits the marked methods to ROLE_ADMIN.
 * @UserOwnsDomains and @UserOwnsScheduledReport mark the parameters that name a domain or a
 * scheduled report.
 */
package com.telteno.fspms.service.reporting

import com.telteno.fspms.api.reporting.ScheduledReportsConfigurationService
import com.telteno.fspms.api.reporting.SchedulerConfiguration
import com.telteno.fspms.api.security.UserOwnsDomains
import com.telteno.fspms.api.security.UserOwnsScheduledReport
import com.telteno.fspms.api.users.User
import org.springframework.security.access.annotation.Secured
import reactor.core.publisher.Mono

interface ScheduledReportsConfigurationWebService : ScheduledReportsConfigurationService {
    /**
     * onlyPendingDelivery defaults to false, so callers get every configuration in the user's
     * subtree unless they ask for pending ones.
     */
    @Secured("ROLE_ADMIN")
    fun getConfigurationsForUser(user: User, onlyPendingDelivery: Boolean = false): Mono<List<SchedulerConfiguration>>
    @Secured("ROLE_ADMIN")
    fun addConfiguration(@UserOwnsDomains domainId: Long, configuration: SchedulerConfiguration): Mono<Long>
    fun readConfiguration(user:User,@UserOwnsScheduledReport configId: Long): Mono<SchedulerConfiguration>
    @Secured("ROLE_ADMIN")
    fun updateConfiguration(@UserOwnsDomains domainId: Long, @UserOwnsScheduledReport configuration: SchedulerConfiguration): Mono<Long>
    @Secured("ROLE_ADMIN")
    fun deleteConfiguration(@UserOwnsScheduledReport configId: Long): Mono<Long>
    fun getPendingConfigurations(): List<SchedulerConfiguration>
    fun updateLastAndNextSendTimes(@UserOwnsScheduledReport configuration: SchedulerConfiguration): Long
}
