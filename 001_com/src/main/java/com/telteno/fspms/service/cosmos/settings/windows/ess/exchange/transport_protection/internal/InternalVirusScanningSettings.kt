/*
 * Registers one Spring singleton bean for each internal virus-scanning setting, built from a
 * dotted key under windows.microsoft.exchange.transport_protection.internal.virus_scanning. Spring
 * calls each factory method once at context startup and caches the result, so the methods share no
 * state and need no call order. Single-key settings go to RawJsonGenerator, StringGenerator or
 * EssMatchListGenerator. The two notification beans give EssNotificationGenerator a parent key
 * plus three child keys.
 */
package com.telteno.fspms.service.cosmos.settings.windows.ess.exchange.transport_protection.internal

import com.telteno.fspms.service.cosmos.generators.RawJsonGenerator
import com.telteno.fspms.service.cosmos.generators.StringGenerator
import com.telteno.fspms.service.cosmos.generators.custom.EssMatchListGenerator
import com.telteno.fspms.service.cosmos.generators.custom.EssNotificationGenerator
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

/**
 * Spring registers these beans only when component scanning covers this package or another
 * configuration imports this class.
 */
@Configuration
class InternalVirusScanningSettings {
    /**
     * The bean name defaults to the method name. The internal prefix keeps it apart from outbound
     * beans for the same setting, because two beans with one name either override each other or
     * stop startup, depending on the context's overriding setting.
     */
    @Bean
    fun internalVirusScanningEnabled(): RawJsonGenerator {
        return RawJsonGenerator("windows.microsoft.exchange.transport_protection.internal.virus_scanning.enabled")
    }

    @Bean
    fun internalIncludedVirusScanning(): EssMatchListGenerator {
        return EssMatchListGenerator("windows.microsoft.exchange.transport_protection.internal.virus_scanning.included")
    }

    /**
     * This bean and the next one read different keys, excluded and exclusion_list, so each setting
     * has its own bean.
     */
    @Bean
    fun internalExcludedVirusScanning(): EssMatchListGenerator {
        return EssMatchListGenerator("windows.microsoft.exchange.transport_protection.internal.virus_scanning.excluded")
    }

    @Bean
    fun internalExclusionListVirusScanning(): EssMatchListGenerator {
        return EssMatchListGenerator("windows.microsoft.exchange.transport_protection.internal.virus_scanning.exclusion_list")
    }

    @Bean
    fun internalVirusScanningAttemptToDisinfect(): RawJsonGenerator {
        return RawJsonGenerator("windows.microsoft.exchange.transport_protection.internal.virus_scanning.attempt_to_disinfect")
    }

    @Bean
    fun internalVirusScanningAction(): StringGenerator {
        return StringGenerator("windows.microsoft.exchange.transport_protection.internal.virus_scanning.action")
    }

    @Bean
    fun internalVirusScanningQuarantine(): RawJsonGenerator {
        return RawJsonGenerator("windows.microsoft.exchange.transport_protection.internal.virus_scanning.quarantine")
    }

    /**
     * The method name shortens the key, which ends in do_not_quarantine_these_infections. Search
     * for the key text, not the name, to find this bean.
     */
    @Bean
    fun internalVirusScanningNotQuarantine(): EssMatchListGenerator {
        return EssMatchListGenerator("windows.microsoft.exchange.transport_protection.internal.virus_scanning.do_not_quarantine_these_infections")
    }

    /**
     * The array is spread into the generator's vararg parameter after the parent key. Each child
     * key is the parent key plus a suffix: notification_to_sender becomes
     * notification_to_sender.body, .subject and .description. To add a child key, add one string
     * to the array.
     */
    @Bean
    fun internalVirusScanningNotificationToSender(): EssNotificationGenerator {
        return EssNotificationGenerator(
            "windows.microsoft.exchange.transport_protection.internal.virus_scanning.notification_to_sender",
            *arrayOf(
                "windows.microsoft.exchange.transport_protection.internal.virus_scanning.notification_to_sender.body",
                "windows.microsoft.exchange.transport_protection.internal.virus_scanning.notification_to_sender.subject",
                "windows.microsoft.exchange.transport_protection.internal.virus_scanning.notification_to_sender.description"
            )
        )
    }

    /**
     * Same shape as the sender bean, with notification_to_recipient in every key and the same
     * body, subject, description order.
     */
    @Bean
    fun internalVirusScanningNotificationToRecipient(): EssNotificationGenerator {
        return EssNotificationGenerator(
            "windows.microsoft.exchange.transport_protection.internal.virus_scanning.notification_to_recipient",
            *arrayOf(
                "windows.microsoft.exchange.transport_protection.internal.virus_scanning.notification_to_recipient.body",
                "windows.microsoft.exchange.transport_protection.internal.virus_scanning.notification_to_recipient.subject",
                "windows.microsoft.exchange.transport_protection.internal.virus_scanning.notification_to_recipient.description"
            )
        )
    }

    @Bean
    fun internalNotNotifyOnTheseInfection(): EssMatchListGenerator {
        return EssMatchListGenerator("windows.microsoft.exchange.transport_protection.internal.virus_scanning.do_not_notify_on_these_infections")
    }

    /**
     * The setting is typed StringGenerator here, so it is injected only where a StringGenerator is
     * expected.
     */
    @Bean
    fun internalVirusScanningNotifyAdministrator(): StringGenerator {
        return StringGenerator("windows.microsoft.exchange.transport_protection.internal.virus_scanning.notify_administrator")
    }
}
