package com.telteno.common.util.time

import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * The time in milliseconds since the epoch as an ISO-8601 UTC instant, e.g.
 * "2021-03-04T05:06:07.123Z", the date format of Solr.
 */
fun formatToUTC(time: Long): String = DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(time))

@JvmName("formatTimeToUTC")
fun Long.formatToUTC(): String = formatToUTC(this)

/**
 * The first millisecond of the day (in the server time zone) that contains this time.
 */
fun Long.getStartOfDay(): Long =
    Instant.ofEpochMilli(this).atZone(ZoneId.systemDefault()).toLocalDate()
        .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

/**
 * The last millisecond of the day (in the server time zone) that contains this time.
 */
fun Long.getEndOfDay(): Long =
    Instant.ofEpochMilli(this).atZone(ZoneId.systemDefault()).toLocalDate().plusDays(1)
        .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() - 1

/**
 * Compares the months of the dates only: negative, zero or positive as this month is before, the
 * same as or after the month of the other date.
 */
fun LocalDate.compareByMonthTo(other: LocalDate): Int = YearMonth.from(this).compareTo(YearMonth.from(other)).coerceIn(-1, 1)
