package com.telteno.fspms.api.alerts

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.telteno.fspms.api.hostmessage.Severity
import com.telteno.fspms.api.mail.EmailAlertingConfig
import com.telteno.fspms.api.mail.MailServerConfigData
import com.telteno.fspms.api.users.Language
import java.io.Serializable

/**
 * Unknown JSON fields are ignored so payloads with extra properties still deserialize.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class EmailForwardingConfig @JvmOverloads constructor(
        override val enabled: Boolean,
        val targets: String,
        val alertingMode: EmailAlertingMode,
        val severity: Severity,
        val batchSize: Int,

        val useDefaultServer: Boolean = true,
        val mailServerConfig: MailServerConfigData? = null,
        val credentialsId: String? = null,
        val language: Language = Language.EN
) : ForwardingPerDomainConfig(enabled), Serializable {
    /**
     * The cached value is transient and hidden from JSON, so it is rebuilt from the fields after
     * deserialization and never serialized itself.
     */
    @Transient
    private var cachedAlertingConfig: EmailAlertingConfig? = null

    @get:JsonIgnore
    val alertingConfig: EmailAlertingConfig
        // Built on first access; the fields are vals, so it stays consistent with them.
        get() = cachedAlertingConfig
                ?: EmailAlertingConfig(enabled, alertingMode, targets, batchSize, severity, language)
                        .also { cachedAlertingConfig = it }
}
