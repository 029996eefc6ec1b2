/*
 * Turns DIS message content into Alert objects. Each message is read as a map and must carry a
 * string alertType, a numeric clientDate and an alertData map. If any message lacks these, the
 * whole parse fails with a bad-request error.
 */
@file:JvmName("DisAlertParser")

package com.telteno.fspms.oneclient.web.host

import com.telteno.common.json.util.JsonUtils
import com.telteno.fspms.api.hostmessage.DisMessageUtils
import com.telteno.fspms.api.hostmessage.alerts.Alert
import com.telteno.fspms.hostinterface.exceptions.BadRequestException

fun parseDisAlerts(content: String): List<Alert> {
    val alertMessages = DisMessageUtils.toMessages(content, Map::class.java)

    val alerts = ArrayList<Alert>()
    alertMessages.forEach { message: Map<*, *> -> createAlerts(message, alerts) }
    return alerts
}

/**
 * This appends to the caller's list, so a later invalid message throws and the alerts already
 * built are never returned.
 */
private fun createAlerts(message: Map<*, *>, alerts: MutableList<Alert>) {
    val alertType = message["alertType"]
    val clientDateObj = message["clientDate"]
    val alertData = message["alertData"]

    if (alertType is String && clientDateObj is Number && alertData is Map<*, *>) {
        val clientDate = clientDateObj.toLong()
        // A userName that is present but is not a string throws ClassCastException instead of the
        // bad-request error.
        val userName = alertData["userName"] as String?
        val severity = Alert.getSeverity(alertType)
        // The alertData map is serialized back into JSON to be stored on the alert.
        alerts.add(Alert(false, severity, clientDate, userName, alertType, arrayOf(), JsonUtils.toJson(alertData), 0L, null))
    } else throw BadRequestException("invalid_alert")
}
