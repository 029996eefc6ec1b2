/*
 * Registers one bean, a TableGenerator that writes AlertFilteringRule rows under the Windows alert
 * recipients filter list key, built without a second key.
 */
package com.telteno.fspms.service.cosmos.settings.windows

import com.telteno.fspms.api.hostmessage.AlertFilteringRule
import com.telteno.fspms.service.cosmos.generators.TableGenerator
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class AlertSendingSettings {
    @Bean
    fun alertFilteringRules() =
        TableGenerator("windows.alerts.recipients.dis.filters.off.list", AlertFilteringRule::class.java)
}
