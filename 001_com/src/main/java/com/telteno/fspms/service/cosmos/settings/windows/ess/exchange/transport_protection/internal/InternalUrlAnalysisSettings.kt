package com.telteno.fspms.service.cosmos.settings.windows.ess.exchange.transport_protection.internal

import com.telteno.fspms.service.cosmos.generators.RawJsonGenerator
import com.telteno.fspms.service.cosmos.generators.StringGenerator
import com.telteno.fspms.service.cosmos.generators.custom.EssMatchListGenerator
import com.telteno.fspms.service.cosmos.generators.custom.EssNotificationGenerator
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

/**
 * Internal URL analysis settings generators.
 *
 * These generators produces policy settings for general Internal URL analysis settings inside folder
 * Transport Protection -> Internal.
 */
@Configuration
class InternalUrlAnalysisSettings {
    /**
     * URL Analysis.
     *
     * Example JSON subtree:
     * "UrlAnalysisEnabled": false
     *
     * **Possible values:** either true or false;
     *
     */
    @Bean
    fun internalUrlAnalysisEnabled() = RawJsonGenerator(
            "windows.microsoft.exchange.transport_protection.internal.url_analysis.enabled")

    /**
     * Action If Malicious URL Is Detected.
     *
     * Example JSON subtree:
     * "ActionIfMaliciousUrlIsDetected": "Delete"
     *
     * **Possible values:**
     * **"Delete"**
     * **"AddDisclaimer"** - default
     * **"DoNothing"**
     */
    @Bean
    fun internalUrlAnalysisAction() = StringGenerator(
            "windows.microsoft.exchange.transport_protection.internal.url_analysis.action")

    /**
     * Notification To Sender.
     *
     * Example JSON subtree:
     * "HostExchangeNotificationToSender": {\n
     *             \"Subject\": \"Message Delivery Error\",\n
     *             \"Body\": \"\u003c%\u003cpendingMessages\u003e%\u003e\u003cstrong\u003e\u003cstrong\u003eMessage\u003c%\u003c pluralS\u003e%\u003e\u003c/strong\u003e\u003c/strong\u003e \u003cem\u003eThe following offending URL\u003c%\u003c pluralS\u003e%\u003e have been deleted from \u003cstrong\u003e\u003cstrong\u003eMessage\u003c%\u003c pluralS\u003e%\u003e\u003c/strong\u003e\u003c/strong\u003e that\u003c/em\u003e \u003cstrong\u003ebelonged to \u003c/strong\u003e\u003cstrong\u003eMessage\u003c%\u003c pluralS\u003e%\u003e\u003c/strong\u003e\u003cem\u003e that \u003c/em\u003e\u003cstrong\u003ewas sent by\u003c/strong\u003e\u003cstrong\u003e \u003c%\u003cSender\u003e%\u003e\u003c/strong\u003e\u003cstrong\u003e toã€€\u003c/strong\u003e\u003cstrong\u003e\u003c%\u003cRecipients\u003e%\u003e\u003c/strong\u003e\",\n
     *             \"Description\": \"\u003cAt_end\u003e\",\n
     *             \"NotifySender\": false\n
     *         },
     *     \"quarantine\": true,
     *
     * The settings below use %-tags, which is exactly the string body as it is available in JSON representation of policy tree.
     * Though, such format may not be used in settings web gui.
     * It is a raw string literal.
     *
     * The following %-tags are available for Notification To Sender:
     *
     * Sender variables:
     * - %Sender-Name%
     * - %Sender-Username%
     * - %Sender-Domain%
     * - %Sender-Email%
     * - %Sender-Firstname%
     * - %Sender-Lastname%
     *
     * Recipient variables:
     * - %Recipients-Name%
     * - %Recipients-Username%
     * - %Recipients-Domain%
     * - %Recipients-Email%
     * - %Recipients-Firstname%
     * - %Recipients-Lastname%
     *
     * Plural variables:
     *
     * - %pendingMessages% Return Message if one pending message. Returns Messages if more than one pending message.
     *
     * - %pluralS% Return nothing if one pending message. Returns s if more than one pending message.
     *
     * - %isAre% Returns is if one pending message. Returns are if more than one pending message.
     *
     * Internal Archive Procession Variable:
     * - %DeletedMessageType%
     */
    @Bean
    fun internalUrlAnalysisNotificationToSender() = EssNotificationGenerator(
            "windows.microsoft.exchange.transport_protection.internal.url_analysis.notification_to_sender",
            *arrayOf(
                    "windows.microsoft.exchange.transport_protection.internal.url_analysis.notification_to_sender.subject",
                    "windows.microsoft.exchange.transport_protection.internal.url_analysis.notification_to_sender.body",
                    "windows.microsoft.exchange.transport_protection.internal.url_analysis.notification_to_sender.description"
            )
    )

    /**
     * Notification To Recipient.
     *
     * Example JSON subtree:
     * {\n\"HostExchangeNotificationToRecipient\": {\n
     *             \"Subject\": \"Message Delivery Error\",\n
     *             \"Body\": \"\u003c%\u003cpendingMessages\u003e%\u003e\u003cstrong\u003e\u003cstrong\u003eMessage\u003c%\u003c pluralS\u003e%\u003e\u003c/strong\u003e\u003c/strong\u003e \u003cem\u003eFound\u003c%\u003c pluralS\u003e%\u003e \u003c%\u003c isAre\u003e%\u003e the following URL\u003c%\u003c pluralS\u003e%\u003e deleted from \u003cstrong\u003e\u003cstrong\u003eMessage\u003c%\u003c pluralS\u003e%\u003e\u003c/strong\u003e\u003c/strong\u003e that\u003c/em\u003e
     * \u003cstrong\u003ewas sent by\u003c/strong\u003e\u003cstrong\u003e \u003c%\u003cSender\u003e%\u003e\u003c/strong\u003e \u003cstrong\u003e
     * to\u003c/strong\u003e\u003cstrong\u003e \u003c%\u003cRecipients\u003e%\u003e\u003c/strong\u003e \u003cstrong\u003e\u003c%\u003c isAre\u003e%\u003e
     * recognized due to as suspiciousspam content or a phishing mail\u003c/strong\u003e\",\n
     *             \"Description\": \"\u003cAt_end\u003e\",\n
     *             \"NotifyRecipient\": false\n
     *         },
     *     \"flagged\": false,
     *
     * The settings below use %-tags, which is exactly the string body as it is available in JSON representation of policy tree.
     * Though, such format may not be used in settings web gui.
     * What is shown here is the value as it really is.
     *
     * It is a raw string literal.
     *
     * The following %-tags are available for Notification To Recipient:
     *
     * Sender variables:
     * - %Sender-Name%
     * - %Sender-Username%
     * - %Sender-Domain%
     * - %Sender-Email%
     * - %Sender-Firstname%
     * - %Sender-Lastname%
     *
     * Recipient variables:
     * - %Recipients-Name%
     * - %Recipients-Username%
     * - %Recipients-Domain%
     * - %Recipients-Email%
     * - %Recipients-Firstname%
     * - %Recipients-Lastname%
     *
     * Plural variables:
     *
     * - %pendingMessages% Return Message if one pending message. Returns Messages if more than one pending message.
     *
     * - %pluralS% Return nothing if one pending message. Returns s if more than one pending message.
     *
     * - %isAre% Returns is if one pending message. Returns are if more than one pending message.
     *
     * Internal Archive Procession Variable:
     * - %DeletedMessageType%
     */
    @Bean
    fun internalUrlAnalysisNotificationToRecipient() = EssNotificationGenerator(
            "windows.microsoft.exchange.transport_protection.internal.url_analysis.notification_to_recipient",
            *arrayOf(
                    "windows.microsoft.exchange.transport_protection.internal.url_analysis.notification_to_recipient.subject",
                    "windows.microsoft.exchange.transport_protection.internal.url_analysis.notification_to_recipient.body",
                    "windows.microsoft.exchange.transport_protection.internal.url_analysis.notification_to_recipient.description"
            )
    )

    /**
     * Notify Administrator.
     *
     * Example JSON subtree:
     * "NotifyAdmin":false
     *
     * **Possible values:** either true or false;
     *
     */
    @Bean
    fun internalUrlAnalysisNotifyAdministrator() = RawJsonGenerator(
            "windows.microsoft.exchange.transport_protection.internal.url_analysis.notify_administrator")

    /**
     * Quarantine.
     *
     * Example JSON subtree:
     * "QuarantineInfectedMessages": false
     *
     * **Possible values:** either true or false;
     */
    @Bean
    fun internalUrlAnalysisQuarantine() = RawJsonGenerator(
            "windows.microsoft.exchange.transport_protection.internal.url_analysis.quarantine")

    /**
     * Trusted Websites.
     *
     * Example JSON subtree:
     * "TrustedWebsites": {\n\"MatchList\": [
     *         ]
     * },
     *
     * The value presented is what has been set using Security Console GUI as case sensitive.
     * **Possible values:**
     *
     * Entry is case insensitive.
     * No http(s):// preceding.
     * URL must contain a least two dots and a tld or ip address.
     * The URL may contain a user name and a password or just a user name.
     * IP addresses and domains must conform with the standards given by IETF.
     */
    @Bean
    fun internalUrlAnalysisTrustedWebsites() = EssMatchListGenerator(
            "windows.microsoft.exchange.transport_protection.internal.url_analysis.trusted_websites")

    /**
     * Denied Websites.
     *
     * Example JSON subtree:
     * "DeniedWebsites": {\n\"MatchList\": [
     *         ]
     * },
     *
     * The value presented is what has been set using Security Console GUI as case sensitive.
     * **Possible values:**
     *
     * Entry is case insensitive.
     * No http(s):// preceding.
     * URL must contain a least two dots and a tld or ip address.
     * The URL may contain a user name and a password or just a user name.
     * IP addresses and domains must conform with the standards given by IETF.
     */
    @Bean
    fun internalUrlAnalysisDeniedWebsites() = EssMatchListGenerator(
            "windows.microsoft.exchange.transport_protection.internal.url_analysis.denied_websites")
}
