/*
 * Holds the active SiemProcessor and forwards alert messages through it. Each forwarded message is
 * logged to the dedicated "connectorForwardedEvents" logger, and the caller's callback is invoked
 * for it. The processor starts as a no-op one and is rebuilt whenever a
 * ProxyForwardingConfigurationChanged event arrives. The config's format picks the serializer, and
 * its protocol and address pick the client. destroy closes whatever processor is current at
 * shutdown.
 */
package com.telteno.fspms.connector.forwarding

import com.telteno.common.net.HostPortAddressUtils
import com.telteno.fspms.alert.AlertMessage
import com.telteno.fspms.api.alerts.SyslogForwardingConfig
import com.telteno.fspms.api.alerts.SyslogForwardingConfig.Format
import com.telteno.fspms.service.syslog.AlertSerializer
import com.telteno.fspms.service.syslog.ConfiguredSiemProcessor
import com.telteno.fspms.service.syslog.SiemProcessor
import com.telteno.fspms.service.syslog.clients.NopSyslogClient
import com.telteno.fspms.service.syslog.clients.createClient
import com.telteno.fspms.service.syslog.serializers.EMPTY_STRING_SERIALIZER
import com.telteno.fspms.service.syslog.serializers.CommonEventFormatSerializer
import com.telteno.fspms.service.syslog.serializers.LogEventExtendedFormatSerializer
import com.telteno.fspms.service.syslog.serializers.SyslogFormatSerializer
import javax.annotation.PreDestroy
import org.slf4j.LoggerFactory
import org.springframework.context.event.EventListener
import org.springframework.stereotype.Component

@Component
class ProxySiemClient {
    private val logger = LoggerFactory.getLogger(ProxySiemClient::class.java)
    private val forwardedEventsLogger = LoggerFactory.getLogger("connectorForwardedEvents")
    private var siemProcessor: SiemProcessor = noopSiemProcessor()

    fun forward(alertMessages: List<AlertMessage>, onMessageForwarded: () -> Unit) {
        // The first callback argument is ignored; only the serialized message is logged before the
        // caller is notified.
        siemProcessor.forward(alertMessages) { _, message ->
            forwardedEventsLogger.info(message)
            onMessageForwarded()
        }
    }

    @EventListener
    fun onConfigurationChange(event: ProxyForwardingConfigurationChanged) {
        updateSiemProcessor(event.config)
    }

    private fun updateSiemProcessor(config: SyslogForwardingConfig) {
        // Need to call old SIEM processor close
        siemProcessor.close()
        // Check if enabled
        if (!config.enabled) {
            // A disabled config installs a processor with an empty-string serializer and a no-op
            // client in place of the closed one.
            siemProcessor = noopSiemProcessor()
            return
        }
        // Check host address
        if (HostPortAddressUtils.checkHostAddress(config.hostAddress) != HostPortAddressUtils.CheckStatus.VALID) {
            logger.error("Failed to apply SIEM configuration, check that address is valid")
            return
        }
        val serializer = createSerializer(config.format)
        // The validated address is parsed as a URI so that its host and port can be passed to
        // createClient.
        val hostUri = HostPortAddressUtils.getServerUri(config.hostAddress)
        val client = createClient(config.protocol, hostUri.host, hostUri.port)
        siemProcessor = ConfiguredSiemProcessor(serializer, client)
    }

    private fun noopSiemProcessor() = ConfiguredSiemProcessor(EMPTY_STRING_SERIALIZER, NopSyslogClient.nopSyslogClient())

    @PreDestroy
    fun destroy() {
        // Closes the processor that is current at shutdown; processors replaced earlier were
        // already closed in updateSiemProcessor.
        siemProcessor.close()
    }

    fun createSerializer(format: Format): AlertSerializer = when(format) {
        Format.CEF -> CommonEventFormatSerializer()
        Format.LEEF -> LogEventExtendedFormatSerializer()
        // RFC3164 uses an anonymous serializer whose attributes keep insertion order: eventType,
        // deviceName, deviceId, and suser only when the username is not blank.
        Format.RFC3164 -> object : SyslogFormatSerializer() {
            override fun alertAttributes(alert: AlertMessage) = linkedMapOf(
                    "eventType" to alert.identifier,
                    "deviceName" to alert.alertSource.hostName,
                    "deviceId" to alert.alertSource.hostIdentity)
                    .apply { if (!alert.username.isNullOrBlank()) put("suser", alert.username) }
        }
        else -> throw IllegalArgumentException("Wrong format $format")
    }
}
