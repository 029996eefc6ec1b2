package com.telteno.fspms.api.mail

import com.telteno.common.monitoring.Monitored
import org.springframework.security.access.annotation.Secured

/**
 * Method calls on this interface are monitored, and only admins may send test mail.
 */
@Monitored
interface TestEmailSender {
    /**
     * Sends a test mail using the given configuration values.
     */
    @Secured("ROLE_ADMIN")
    fun sendTestEmail(to: String?, configData: MailServerConfigData, password: String?, credentialsId: String?, useDefaultServerConfiguration: Boolean): SendTestEmailStatus
}
