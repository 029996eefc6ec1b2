/*
 * Year-and-month pattern used in event log file names, like 2022_01.
 */
@file:JvmName("EventLogConfigurationKt")

package com.telteno.fspms.service.eventlog

internal const val LOG_FILE_DATE_PATTERN = "yyyy_MM"
