/*
 * Top-level factory for a default, disabled email alerting configuration, exposed to Java as
 * static methods of EmailAlertingConfigKt.
 */
@file:JvmName("EmailAlertingConfigKt")

package com.telteno.fspms.api.mail

import com.telteno.fspms.api.alerts.EmailAlertingMode
import com.telteno.fspms.api.hostmessage.Severity
import com.telteno.fspms.api.users.Language

fun createEmpty(): EmailAlertingConfig {
    // Each call builds a new instance with alerting off, batches of 20 and INFO as the minimum
    // severity.
    return EmailAlertingConfig(enabled = false,
            alertingMode = EmailAlertingMode.HOST_AND_SERVER_ALERTS,
            recipients = "",
            batchSize = 20,
            minimumSeverity = Severity.INFO,
            language = Language.EN)
}
