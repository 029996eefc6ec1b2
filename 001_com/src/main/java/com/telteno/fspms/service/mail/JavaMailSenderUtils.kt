/*
 * Extension functions that set up a JavaMailSenderImpl from a server address, a protocol name and
 * optional credentials. configureWith applies the connection settings first, so an invalid address
 * throws MailConfigurationException before any credentials are set. It then returns the same
 * sender for chaining.
 */
package com.telteno.fspms.service.mail

import com.telteno.common.net.HostPortAddressUtils
import com.telteno.fspms.api.mail.MailServerConfigData
import org.springframework.mail.javamail.JavaMailSenderImpl

const val DEFAULT_EMAIL_SENDER = "policy-manager@mailer.example"
private const val TLS_PORT = 587
private const val SSL_PORT = 465
private const val SMTP_PORT = 25

/**
 * Initializes the JavaMailSenderImpl object with provided parameters.
 */
fun JavaMailSenderImpl.configureWith(serverAddress : String?, mailProtocol : String?, login: String?, newPassword: String?) = this.apply {
    configureConnection(serverAddress, mailProtocol)
    configureCredentials(login, newPassword)
}

fun JavaMailSenderImpl.configureWith(config : MailServerConfigData?, newPassword: String?) = this.apply {
    configureConnection(config?.serverAddress, config?.mailProtocol)
    configureCredentials(config?.login, newPassword)
}

/**
 * Authentication is enabled only when both login and password are non-blank. Otherwise any earlier
 * username and password are cleared.
 */
fun JavaMailSenderImpl.configureCredentials(login: String?, newPassword: String?) {
    if (!login.isNullOrBlank() && !newPassword.isNullOrBlank()) {
        username = login
        password = newPassword
        set("mail.smtp.auth", "true")
    } else {
        username = null
        password = null
        set("mail.smtp.auth", "false")
    }
}

fun JavaMailSenderImpl.configureConnection(serverAddress: String?, mailProtocol: String?) {
    if (HostPortAddressUtils.checkHostAddress(serverAddress) != HostPortAddressUtils.CheckStatus.VALID) {
        throw MailConfigurationException("Invalid mail server address")
    }

    val serverUri = HostPortAddressUtils.getServerUri(serverAddress)
    host = serverUri.host

    // The protocol selects the default port and socket mode: "TLS" requires STARTTLS on 587, "SSL"
    // uses implicit SSL on 465, and any other value, null included, uses plain SMTP on 25.
    when (mailProtocol) {
        "TLS" -> {
            set("mail.smtp.starttls.required", "true")
            set("mail.smtp.ssl.enable", "false")
            port = TLS_PORT
        }
        "SSL" -> {
            set("mail.smtp.starttls.required", "false")
            set("mail.smtp.ssl.enable", "true")
            port = SSL_PORT
        }
        else -> {
            set("mail.smtp.starttls.required", "false")
            set("mail.smtp.ssl.enable", "false")
            port = SMTP_PORT
        }
    }

    // A port given in the address wins over the protocol default, so host:2525 with TLS keeps
    // STARTTLS but connects on 2525. A port of -1 means the address carried none.
    port = if (serverUri.port != -1) serverUri.port else port
}

fun JavaMailSenderImpl.set(key: String, value: String) {
    javaMailProperties[key] = value
}
