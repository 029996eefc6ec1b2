/*
 * Contract for reading and saving mail server settings. Every method is restricted to ROLE_ADMIN,
 * and calls are monitored.
 */
package com.telteno.fspms.api.mail

import com.telteno.common.monitoring.Monitored
import com.telteno.commons.java.spring.security.AdminIsRoot
import org.springframework.security.access.annotation.Secured

@Monitored
interface MailServerConfigurationService {
    /**
     * Both getters return nullable values, so callers must handle a missing configuration or
     * password.
     */
    @Secured("ROLE_ADMIN")
    fun loadConfig(): MailServerConfigData?

    @Secured("ROLE_ADMIN")
    fun getRootPassword(): String?

    @Secured("ROLE_ADMIN")
    @AdminIsRoot
    fun saveConfig(configData: MailServerConfigData, password: String?)
}
