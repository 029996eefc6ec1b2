/*
 * Turns a decoded SecurityEvent into a SecurityEventMessage and offers null-safe lookups on its
 * details map. The conversion reads the device host name, which throws IllegalArgumentException
 * when name, winsName and alias are all empty, so an event with no device name fails here.
 */
@file:JvmName("SecurityEventKt")

package com.telteno.fspms.connector.forwarding

import com.telteno.common.util.ResourceUtils
import com.telteno.fspms.alert.AlertSourceResolver
import com.telteno.fspms.alert.server.AlertInfo

fun SecurityEvent.toMessage() = SecurityEventMessage(
    id,
    severity.messagingSeverity,
    serverTimestamp,
    "${engine.id}.${action.id}",
    details.pull("userName"),
    AlertSourceResolver.AlertSource(
        "F-Secure",
        ResourceUtils.getResourceString("product_type.${device.clientType.id}"),
        "",
        device.hostName,
        device.id
    ),
    AlertInfo(
        getAlertMessage(engine, action, source, details),
        getAlertDescription(engine, details)
    ),
    getCustomProperties(engine, details, action, account)
)

/**
 * A missing key gives an empty string, so an event without userName reaches the message with "".
 */
fun Map<String, String>.pull(detail: String): String {
    return this[detail] ?: ""
}

fun Map<String, String>.isDefined(detail: String): Boolean {
    return !this[detail].isNullOrEmpty()
}
