/*
 * Wraps one security event as an AlertMessage so the alerting code can handle it. The constructor
 * fills private fields, and each override returns one of them or a fixed value. The event type
 * serves as both identifier and OID. Message parameters are always an empty array. The same
 * AlertInfo is returned whatever locale is asked for.
 */
package com.telteno.fspms.connector.forwarding

import com.telteno.fspms.alert.AlertMessage
import com.telteno.fspms.alert.AlertSourceResolver
import com.telteno.fspms.alert.server.AlertInfo
import com.telteno.fspms.api.hostmessage.Severity
import java.util.Locale

data class SecurityEventMessage(
    private val id: String,
    private val severity: Severity,
    private val serverTimestamp: Long,
    private val type: String,
    private val userName: String,
    private val alertSource: AlertSourceResolver.AlertSource,
    private val alertInfo: AlertInfo,
    private val details: Map<String, String>,
) : AlertMessage {
    /**
     * The identifier is the event type, not the id field, so events of the same type share an
     * identifier.
     */
    override fun getIdentifier(): String = type

    override fun getSeverity(): Severity = severity

    override fun getTime(): Long = serverTimestamp

    /**
     * Delegates to getIdentifier, so the OID always equals the event type.
     */
    override fun getOid(): String = getIdentifier()

    override fun getUsername(): String = userName

    override fun getAlertSource(): AlertSourceResolver.AlertSource = alertSource

    /**
     * The locale is ignored, so every locale gets the same AlertInfo.
     */
    override fun getAlertInfo(locale: Locale): AlertInfo = alertInfo

    override fun getCustomProperties(): Map<String, String> = details

    override fun getMessageParams(): Array<String> = emptyArray()

    override fun getNonLocalizedMessage(): String = ""

}
