/*
 * Selects the alert serializer for a configured output format and provides a serializer whose
 * output is always an empty string.
 */
package com.telteno.fspms.service.syslog.serializers

import com.telteno.fspms.alert.AlertMessage
import com.telteno.fspms.api.alerts.SyslogForwardingConfig
import com.telteno.fspms.service.syslog.AlertSerializer

import kotlin.jvm.JvmField

@JvmField
val EMPTY_STRING_SERIALIZER = AlertSerializer { ""}

/**
 * Each call creates a new serializer; unlisted formats throw IllegalArgumentException.
 */
fun createSerializer(format: SyslogForwardingConfig.Format): AlertSerializer =
    when (format) {
        SyslogForwardingConfig.Format.CEF -> CommonEventFormatSerializer()
        SyslogForwardingConfig.Format.RFC3164 -> SyslogFormatSerializer()
        SyslogForwardingConfig.Format.LEEF -> LogEventExtendedFormatSerializer()
        else -> throw IllegalArgumentException("Wrong format $format")
    }
