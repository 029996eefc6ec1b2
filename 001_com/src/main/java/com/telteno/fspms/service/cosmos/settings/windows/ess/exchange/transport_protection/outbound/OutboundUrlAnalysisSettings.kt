/*
 * Registers singleton beans for outbound URL analysis, each bound to a key under
 * windows.microsoft.exchange.transport_protection.outbound.url_analysis. Besides enabled, action,
 * quarantine and notifications, it adds trusted and denied website match lists. Spring calls each
 * factory method once at startup and keeps the result, so there is no shared state or call order.
 */
package com.telteno.fspms.service.cosmos.settings.windows.ess.exchange.transport_protection.outbound

import com.telteno.fspms.service.cosmos.generators.RawJsonGenerator
import com.telteno.fspms.service.cosmos.generators.StringGenerator
import com.telteno.fspms.service.cosmos.generators.custom.EssMatchListGenerator
import com.telteno.fspms.service.cosmos.generators.custom.EssNotificationGenerator
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class OutboundUrlAnalysisSettings {
    /**
     * The bean name defaults to outboundUrlAnalysisEnabled, the method name.
     */
    @Bean
    fun outboundUrlAnalysisEnabled(): RawJsonGenerator {
        return RawJsonGenerator("windows.microsoft.exchange.transport_protection.outbound.url_analysis.enabled")
    }

    @Bean
    fun outboundUrlAnalysisAction(): StringGenerator {
        return StringGenerator("windows.microsoft.exchange.transport_protection.outbound.url_analysis.action")
    }

    /**
     * The child keys are listed subject, body, description, both here and in the recipient bean
     * below.
     */
    @Bean
    fun outboundUrlAnalysisNotificationToSender(): EssNotificationGenerator {
        return EssNotificationGenerator(
            "windows.microsoft.exchange.transport_protection.outbound.url_analysis.notification_to_sender",
            *arrayOf(
                "windows.microsoft.exchange.transport_protection.outbound.url_analysis.notification_to_sender.subject",
                "windows.microsoft.exchange.transport_protection.outbound.url_analysis.notification_to_sender.body",
                "windows.microsoft.exchange.transport_protection.outbound.url_analysis.notification_to_sender.description"
            )
        )
    }

    /**
     * Each child key is notification_to_recipient plus a .subject, .body or .description suffix,
     * spread into the vararg after the parent key.
     */
    @Bean
    fun outboundUrlAnalysisNotificationToRecipient(): EssNotificationGenerator {
        return EssNotificationGenerator(
            "windows.microsoft.exchange.transport_protection.outbound.url_analysis.notification_to_recipient",
            *arrayOf(
                "windows.microsoft.exchange.transport_protection.outbound.url_analysis.notification_to_recipient.subject",
                "windows.microsoft.exchange.transport_protection.outbound.url_analysis.notification_to_recipient.body",
                "windows.microsoft.exchange.transport_protection.outbound.url_analysis.notification_to_recipient.description"
            )
        )
    }

    /**
     * In this class notify_administrator is a RawJsonGenerator, so a consumer that collects
     * StringGenerator beans by type will not receive it.
     */
    @Bean
    fun outboundUrlAnalysisNotifyAdministrator(): RawJsonGenerator {
        return RawJsonGenerator("windows.microsoft.exchange.transport_protection.outbound.url_analysis.notify_administrator")
    }

    @Bean
    fun outboundUrlAnalysisQuarantine(): RawJsonGenerator {
        return RawJsonGenerator("windows.microsoft.exchange.transport_protection.outbound.url_analysis.quarantine")
    }

    /**
     * Trusted and denied websites are two separate match-list keys, each with its own bean.
     */
    @Bean
    fun outboundUrlAnalysisTrustedWebsites(): EssMatchListGenerator {
        return EssMatchListGenerator("windows.microsoft.exchange.transport_protection.outbound.url_analysis.trusted_websites")
    }

    @Bean
    fun outboundUrlAnalysisDeniedWebsites(): EssMatchListGenerator {
        return EssMatchListGenerator("windows.microsoft.exchange.transport_protection.outbound.url_analysis.denied_websites")
    }
}
