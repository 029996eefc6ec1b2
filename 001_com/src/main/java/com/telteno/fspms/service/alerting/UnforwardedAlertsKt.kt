/*
 * Factory functions for UnforwardedAlerts. One builds the empty batch, and the others take a list,
 * fill in any missing count or severity and pass the list through AssertUtils.checkParam as
 * non-empty.
 */
@file:JvmName("UnforwardedAlertsKt")

package com.telteno.fspms.service.alerting

import com.telteno.common.lang.AssertUtils
import com.telteno.fspms.alert.AlertMessage
import com.telteno.fspms.api.hostmessage.Severity
import java.util.Collections.emptyList

fun <T : AlertMessage> noUnforwardedAlerts(): UnforwardedAlerts<T> =
        UnforwardedAlerts(emptyList(), totalCount = -1, minimumSeverity = Severity.INFO)

/**
 * The count defaults to the list size and the severity to INFO; for example, two alerts give
 * totalCount 2 and Severity.INFO.
 */
fun <T : AlertMessage> unforwardedAlerts(alerts: List<T>): UnforwardedAlerts<T> =
        unforwardedAlerts(alerts, alerts.size.toLong(), Severity.INFO)

fun <T : AlertMessage> unforwardedAlerts(alerts: List<T>, totalCount: Long): UnforwardedAlerts<T> =
        unforwardedAlerts(alerts, totalCount, Severity.INFO)

fun <T : AlertMessage> unforwardedAlerts(alerts: List<T>, totalCount: Long, minSeverity: Severity): UnforwardedAlerts<T> {
        // Every non-empty overload funnels into this check; empty batches come from
        // noUnforwardedAlerts instead.
        AssertUtils.checkParam(alerts.isNotEmpty())
        return UnforwardedAlerts(alerts, totalCount, minSeverity)
}
