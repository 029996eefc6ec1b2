/*
 * Keeps the syslog forwarding configuration and the forwarding cursor in SystemConfig, and
 * announces changes with ProxyForwardingConfigurationChanged events. Policies deliver the
 * configuration through accept, but the JVM properties siemAddress, siemProtocol and siemFormat
 * override it while all three are set and parse. On start the override is checked first, so a bad
 * one is flagged and ignored before any configuration is read. Cursor overrides are stored next,
 * and then the current configuration is published if forwarding is enabled. The cursor is a
 * numeric string that is also read as a timestamp.
 */
package com.telteno.fspms.connector.forwarding

import com.fasterxml.jackson.databind.JsonNode
import com.telteno.common.sysconf.SystemConfig
import com.telteno.commons.java.spring.context.AbstractSmartLifecycle
import com.telteno.fspms.api.alerts.SyslogForwardingConfig
import com.telteno.fspms.connector.cosmos.ConnectorSetting
import com.telteno.fspms.hostinterface.extensions.cosmosValue
import com.telteno.fspms.proxy.management.CosmosSettingsConsumer
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.context.ApplicationEventPublisher
import org.springframework.stereotype.Service
import java.util.Locale

@Service
class ProxyForwardingConfigurationService(
    private val systemConfig: SystemConfig,
    private val eventPublisher: ApplicationEventPublisher
) : AbstractSmartLifecycle(), CosmosSettingsConsumer {
    private val logger: Logger = LoggerFactory.getLogger(ProxyForwardingConfigurationService::class.java)

    /**
     * This method sets up forwarding services to use either overridden
     * forwarding configuration from application properties or, by default,
     * forwarding configuration received from policies.
     */
    override fun doStart() {
        // Validation must come first: a failed parse sets invalidOverriddenSiemConfig, so the
        // calls below fall back to the DB settings instead of throwing from
        // getOverriddenForwardingConfig.
        if (isOverriddenConfigurationEnabled()) {
            validateOverriddenForwardingConfig()
        }
        // The cursor is stored before the start event is published. A non-numeric override makes
        // toLong throw here, which ends doStart.
        applyOverriddenCursor()
        if (isForwardingEnabled()) {
            val forwardingConfig = getForwardingConfig()
            eventPublisher.publishEvent(ProxyForwardingConfigurationChanged(forwardingConfig))
        }
    }

    /**
     * Returns value of a query cursor for fetching data from database, or null
     * if the cursor has not been set.
     */
    fun getQueryCursor(): String? = systemConfig.getSetting(ConnectorSetting.LAST_FORWARDED_EVENT_CURSOR)

    /**
     * Returns a value of a cursor converted to long, or null if cursor has not
     * been set.
     */
    fun getLastTimestamp(): Long? = getQueryCursor()?.toLong()

    /**
     * Sets a query cursor for fetching data from database.
     */
    fun setQueryCursor(cursor: String) {
        systemConfig.setSetting(ConnectorSetting.LAST_FORWARDED_EVENT_CURSOR, cursor)
    }

    /**
     * Clears stored query cursor.
     */
    fun clearQueryCursor() {
        systemConfig.setSetting(ConnectorSetting.LAST_FORWARDED_EVENT_CURSOR, null)
    }

    /**
     * Returns status of forwarding functionality based on system configuration
     * setting and/or process properties.
     */
    fun isForwardingEnabled(): Boolean {
        // An active override counts as enabled whatever the DB says.
        if (!isOverriddenConfigurationEnabled()) {
            // Kotlin toBoolean is true only for "true" in any case, so a missing setting or a
            // value such as "yes" gives false.
            val forwardingEnabled = systemConfig.getSetting(ConnectorSetting.FORWARDING_ENABLED)?.toBoolean()
            if (forwardingEnabled != true) {
                return false
            }
        }
        return true
    }

    /**
     * Returns forwarding configuration for the current state of the instance records. If
     * overridden configuration is enabled and parameter useOverriddenConfiguration
     * is true, the overridden configuration values will be used.
     */
    fun getForwardingConfig(useOverriddenConfiguration: Boolean = true): SyslogForwardingConfig {
        // Passing false reads the policy values stored in the DB even while an override is active,
        // which accept relies on to detect real policy changes.
        if (useOverriddenConfiguration && isOverriddenConfigurationEnabled()) {
            return getOverriddenForwardingConfig()
        }

        val enabled = systemConfig.getSetting(ConnectorSetting.FORWARDING_ENABLED)
        val address = systemConfig.getSetting(ConnectorSetting.FORWARDING_ADDRESS)
        val protocol = systemConfig.getSetting(ConnectorSetting.FORWARDING_PROTOCOL)
        val format = systemConfig.getSetting(ConnectorSetting.FORWARDING_FORMAT)

        // All four settings must be present; a partly written configuration is treated as
        // disabled.
        return if (enabled != null && address != null && protocol != null && format != null) {
            try {
                syslogForwardingConfig(enabled, address, protocol, format)
            } catch (e: Exception) {
                logger.error(
                    "Failed to parse forwarding configuration values: the forwarding will be disabled",
                    e
                )
                disabledForwardingConfig()
            }
        } else {
            logger.error("No forwarding configuration is found in DB, the forwarding will be disabled")
            disabledForwardingConfig()
        }
    }

    private fun isOverriddenConfigurationEnabled(): Boolean {
        // The flag is a JVM-wide system property, so once validation fails the override stays
        // ignored for the rest of the process.
        val invalidConfig = System.getProperty("invalidOverriddenSiemConfig") == "true"
        // do not try to read siem values after first failure of parsing
        return !invalidConfig &&
            System.getProperty("siemAddress") != null &&
            System.getProperty("siemProtocol") != null &&
            System.getProperty("siemFormat") != null
    }

    /**
     * Callers check isOverriddenConfigurationEnabled first, because assigning a missing property
     * to a non-null String fails. Overrides always produce an enabled configuration.
     */
    private fun getOverriddenForwardingConfig(): SyslogForwardingConfig {
        val address: String = System.getProperty("siemAddress")
        val protocol: String = System.getProperty("siemProtocol")
        val format: String = System.getProperty("siemFormat")
        return syslogForwardingConfig("true", address, protocol, format)
    }

    /**
     * Simply logs description of overridden configuration or possible problem with its parsing.
     */
    private fun validateOverriddenForwardingConfig() {
        try {
            val config = getOverriddenForwardingConfig()
            logger.info("Overridden forwarding configuration from application properties will be applied: ${config.description}")
        } catch (e: Exception) {
            logger.error("Failed to parse overridden forwarding configuration, the configuration will be ignored", e)
            // Setting the flag makes isOverriddenConfigurationEnabled return false from now on, so
            // the overridden values are never parsed again.
            System.setProperty("invalidOverriddenSiemConfig", "true")
        }
    }

    /**
     * Upper-casing with Locale.ROOT makes "udp" become UDP under any default locale, since some
     * locales change how "i" is upper-cased.
     */
    private fun syslogForwardingConfig(enabled: String, address: String, protocol: String, format: String): SyslogForwardingConfig =
        SyslogForwardingConfig(
            enabled.toBoolean(),
            address,
            SyslogForwardingConfig.Protocol.valueOf(protocol.toUpperCase(Locale.ROOT)),
            SyslogForwardingConfig.Format.valueOf(format.toUpperCase(Locale.ROOT))
        )

    override fun accept(cosmosSchema: JsonNode) {
        val enabled = cosmosSchema.cosmosValue("pmp.siem.enabled").booleanValue()
        val address = cosmosSchema.cosmosValue("pmp.siem.address").textValue()
        val protocol = cosmosSchema.cosmosValue("pmp.siem.protocol").textValue()
        val format = cosmosSchema.cosmosValue("pmp.siem.message_format").textValue()
        // With no enabled setting stored yet, the previous configuration counts as disabled, so a
        // first policy that enables forwarding is seen as a change.
        val previousConfig = if (systemConfig.getSetting(ConnectorSetting.FORWARDING_ENABLED) != null) {
            getForwardingConfig(false)
        } else {
            disabledForwardingConfig()
        }
        // The policy values are always stored, even while an override is active, so they take
        // effect once the override is removed.
        systemConfig.setSetting(ConnectorSetting.FORWARDING_ENABLED, enabled.toString())
        systemConfig.setSetting(ConnectorSetting.FORWARDING_ADDRESS, address)
        systemConfig.setSetting(ConnectorSetting.FORWARDING_PROTOCOL, protocol)
        systemConfig.setSetting(ConnectorSetting.FORWARDING_FORMAT, format)
        val updatedConfig = getForwardingConfig(false)
        // The new configuration is logged only when it differs from the previous one; unchanged
        // policies are re-delivered silently.
        if (updatedConfig != previousConfig) {
            logger.info("Received new forwarding configuration from policies: ${updatedConfig.description}")
            if (isOverriddenConfigurationEnabled()) {
                logger.info("Note that overridden configuration will be used: ${getOverriddenForwardingConfig().description}")
            }
        }
        // While an override is active, the running configuration does not come from policies, so
        // the cursor is kept and no event is published.
        if (isOverriddenConfigurationEnabled()) {
            return
        }
        // Only a change from enabled to disabled clears the cursor; for example, enabled true then
        // false clears it, and a later re-enable starts with no cursor.
        if (previousConfig.enabled && !updatedConfig.enabled) {
            // clean up cursor if we disabled forwarding
            clearQueryCursor()
        }
        // Listeners are notified only when the policy configuration actually changed, compared
        // with !=.
        if (updatedConfig != previousConfig) {
            eventPublisher.publishEvent(ProxyForwardingConfigurationChanged(updatedConfig))
        }
    }

    /**
     * Fallback used when settings are missing or unparsable, and as the baseline before any policy
     * arrives.
     */
    private fun disabledForwardingConfig(): SyslogForwardingConfig {
        return SyslogForwardingConfig(false)
    }

    /**
     * Used to override the forwarding cursor.
     */
    private fun applyOverriddenCursor() {
        val initialCursor = System.getProperty("connectorOverriddenInitialForwardingCursor")
        // The initial cursor is applied only when none is stored, so restarts keep their progress.
        if (initialCursor != null && getQueryCursor() == null) {
            logger.info("Overridden initial cursor value will be applied: $initialCursor")
            // The round trip through Long normalises the value, so "0042" is stored as "42".
            setQueryCursor(initialCursor.toLong().toString())
        }

        // This override always replaces the stored cursor. It runs after the initial one, so if
        // both are set, this value wins.
        val cursor = System.getProperty("connectorOverriddenForwardingCursor")
        if (cursor != null) {
            logger.info("Overridden cursor value will be applied: $cursor")
            setQueryCursor(cursor.toLong().toString())
        }
    }

}
