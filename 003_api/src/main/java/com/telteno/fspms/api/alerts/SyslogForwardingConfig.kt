/*
 * Describes a per-domain syslog forwarding target: its address, transport and message format, plus
 * a readable summary that is hidden from JSON.
 */
package com.telteno.fspms.api.alerts

import com.fasterxml.jackson.annotation.JsonIgnore
import com.telteno.common.lang.DisplayableEntity
import java.io.Serializable

data class SyslogForwardingConfig @JvmOverloads constructor(
        override val enabled: Boolean = false,
        val hostAddress: String = "",
        val protocol: Protocol = Protocol.UDP,
        val format: Format = Format.RFC3164
) : ForwardingPerDomainConfig(enabled), Serializable {

    /**
     * This Java-style getter returns the same value as the enabled property.
     */
    fun isEnabled(): Boolean {
        return enabled
    }

    @get:JsonIgnore
    val description: String
        get() {
            val enabledMessage = if (enabled) "enabled" else "disabled"
            // For example, enabled with host h, UDP and RFC3164 gives "[enabled, h, UDP,
            // RFC3164]". The summary uses the enum names, not their lower-case ids.
            return "[" + enabledMessage + ", " + hostAddress + ", " + protocol + ", " + format + "]"
        }

    enum class Protocol(override val id: String) : DisplayableEntity {
        TCP("tcp"), UDP("udp"), TLS("tls");
    }

    enum class Format(override val id: String) : DisplayableEntity {
        RFC3164("rfc3164"), CEF("cef"), LEEF("leef");
    }
}
