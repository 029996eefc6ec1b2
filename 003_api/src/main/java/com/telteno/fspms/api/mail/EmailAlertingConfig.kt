/*
 * Holds the email alerting settings as an immutable, serializable value. It satisfies
 * AlertingConfig by reporting its enabled flag. @JvmOverloads lets Java callers leave out
 * language, which then defaults to Language.EN.
 */
package com.telteno.fspms.api.mail

import com.telteno.fspms.api.alerts.AlertingConfig
import com.telteno.fspms.api.alerts.EmailAlertingMode
import com.telteno.fspms.api.hostmessage.Severity
import com.telteno.fspms.api.users.Language
import java.io.Serializable

/**
 * Configuration for email alerting. Alerts are sent in batches based on settings
 */
data class EmailAlertingConfig @JvmOverloads constructor(
        val enabled: Boolean,
        val alertingMode: EmailAlertingMode,
        val recipients: String,
        val batchSize: Int,
        val minimumSeverity: Severity,
        val language: Language = Language.EN
) : Serializable, AlertingConfig {
    companion object {
        /**
         * The fixed serialVersionUID keeps serialized instances compatible after class changes.
         * Nothing references it directly, hence the suppression.
         */
        @Suppress("unused")
        private const val serialVersionUID = 860333118506326615L
    }

    override fun alertingEnabled() = enabled
}
