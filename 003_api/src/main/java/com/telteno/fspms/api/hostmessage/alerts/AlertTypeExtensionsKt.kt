/*
 * Splits dotted alert type strings into component, event and action parts, and resolves the
 * component and action to enums that fall back to UNKNOWN.
 */
@file:JvmName("AlertTypeExtensionsKt")

package com.telteno.fspms.api.hostmessage.alerts

import com.telteno.common.lang.resolveEnumQuietly
import com.telteno.fspms.api.hostmessage.AlertAction
import com.telteno.fspms.api.hostmessage.AlertSource
import kotlin.text.substringAfter
import kotlin.text.substringAfterLast
import kotlin.text.substringBefore
import kotlin.text.substringBeforeLast

val String.source: AlertSource get() = componentId.resolveEnumQuietly(AlertSource::class.java, AlertSource.UNKNOWN)
val String.componentId get() = substringBefore('.')
/**
 * For "av.scan.file.blocked", componentId is "av", eventId is "scan.file" and actionId is
 * "blocked".
 */
val String.eventId get() = substringAfter('.').substringBeforeLast('.')

val String.action: AlertAction get() = actionId.resolveEnumQuietly(AlertAction::class.java, AlertAction.UNKNOWN)
/**
 * With no dot in the string, componentId, eventId and actionId all return the whole string.
 */
val String.actionId get() = substringAfterLast('.')
