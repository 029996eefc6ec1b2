/*
 * Registers one generator bean for each Exchange general and quarantine setting. Each bean is
 * built from a dotted key under windows.microsoft.exchange.general or
 * windows.microsoft.exchange.quarantine. Spring calls each method to create a singleton and names
 * the bean after the method, so renaming a method renames its bean. Several beans share a
 * generator class, so code that injects by type must choose one by name or take them all as a
 * collection. No method reads another's result, and every key is a plain string literal.
 */
package com.telteno.fspms.service.cosmos.settings.windows.ess.exchange

import com.telteno.fspms.api.ess.QuarantineCleanupRule
import com.telteno.fspms.service.cosmos.generators.IntegerGenerator
import com.telteno.fspms.service.cosmos.generators.RawJsonGenerator
import com.telteno.fspms.service.cosmos.generators.StringGenerator
import com.telteno.fspms.service.cosmos.generators.SymbolReplacingStringGenerator
import com.telteno.fspms.service.cosmos.generators.TableGenerator
import com.telteno.fspms.service.cosmos.generators.custom.EssNotificationGenerator

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class ExchangeGeneralSettings {

    @Bean
    fun notificationSenderAddress() =
        StringGenerator("windows.microsoft.exchange.general.notification_sender_address")

    /**
     * Passes the key as the named argument sourceOid, so renaming that constructor parameter
     * breaks this call and the next one at compile time.
     */
    @Bean
    fun internalDomains() =
        SymbolReplacingStringGenerator(sourceOid = "windows.microsoft.exchange.general.internal_domains")

    @Bean
    fun internalSenders() =
        SymbolReplacingStringGenerator(sourceOid = "windows.microsoft.exchange.general.internal_senders")

    @Bean
    fun quarantineStorage() =
        StringGenerator("windows.microsoft.exchange.quarantine.quarantine_storage")

    @Bean
    fun defaultRetentionPeriod() =
        IntegerGenerator("windows.microsoft.exchange.quarantine.default_retention_period")

    /**
     * QuarantineCleanupRule::class.java passes the Java Class object for the table's row type, not
     * a Kotlin KClass.
     */
    @Bean
    fun cleanupRules() =
        TableGenerator("windows.microsoft.exchange.quarantine.cleanup_rules", QuarantineCleanupRule::class.java)

    @Bean
    fun sizeThreshold() =
        IntegerGenerator("windows.microsoft.exchange.quarantine.size_threshold")

    @Bean
    fun itemsThreshold() =
        IntegerGenerator("windows.microsoft.exchange.quarantine.items_threshold")

    @Bean
    fun notifyWhenQuarantineThresholdReached() =
        RawJsonGenerator("windows.microsoft.exchange.quarantine.notify_when_quarantine_threshold_is_reached")

    /**
     * Passes four positional keys: the template's base key first, then that key with .body,
     * .subject and .description appended, in that order. Reordering them would bind each key to a
     * different constructor parameter.
     */
    @Bean
    fun quarantineReleasedMessageTemplate() =
        EssNotificationGenerator(
            "windows.microsoft.exchange.quarantine.released_message_template",
            "windows.microsoft.exchange.quarantine.released_message_template.body",
            "windows.microsoft.exchange.quarantine.released_message_template.subject",
            "windows.microsoft.exchange.quarantine.released_message_template.description"
        )
}
