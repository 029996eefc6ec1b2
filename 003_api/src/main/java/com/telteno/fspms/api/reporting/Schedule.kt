/*
 * Describes when a scheduled report is sent: a schedule type, a monthly anchor day, weekdays, a
 * local HH:mm time and the zone offset in seconds that this time belongs to. The companion
 * factories build daily, weekly or monthly schedules, fill the fields their type does not use with
 * fixed values (FIRST, empty weekdays) and take the system zone's current offset at call time.
 * getOffsetTime joins the time string and the stored offset into an OffsetTime, parsing through
 * the shared HH:mm formatter.
 */
package com.telteno.fspms.api.reporting

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable
import java.time.DayOfWeek
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.OffsetTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * @param time format HH:mm
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class Schedule(
        @param:JsonProperty("scheduleType") val type: ScheduleType,
        @param:JsonProperty("monthday") val monthDay: DayOfMonth,
        @param:JsonProperty("weekdays") val weekDays: List<DayOfWeek>,
        @param:JsonProperty("time") val time: String, //"HH:mm"
        @param:JsonProperty("offsetSeconds") val offsetSeconds: Int //time zone offset of the time, in seconds

): Serializable {

    companion object {

        @JvmField
        val TIME_FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

        /**
         * @param timeString in HH:mm pattern, e.g. 12:00
         */
        @JvmStatic
        fun daily(timeString: String = "12:00"): Schedule {
            // The offset is frozen at creation, so a schedule built during daylight saving time
            // keeps that offset after the season changes.
            return Schedule(type = ScheduleType.DAILY,
                monthDay = DayOfMonth.FIRST,
                weekDays = listOf(),
                time = timeString,
                offsetSeconds = OffsetDateTime.now().offset.totalSeconds
            )
        }

        /**
         * @param weekDays Defaults to Monday
         */
        @JvmStatic
        fun weekly(timeString: String = "12:00", weekDays: List<DayOfWeek> = listOf(DayOfWeek.MONDAY)): Schedule {
            return Schedule(type = ScheduleType.WEEKLY,
                    monthDay = DayOfMonth.FIRST,
                    weekDays = weekDays,
                    time = timeString,
                    offsetSeconds = OffsetDateTime.now().offset.totalSeconds)
        }

        /**
        @param monthDay when the report should be sent
         */
        @JvmStatic
        fun monthly(timeString: String = "12:00", monthDay: DayOfMonth = DayOfMonth.FIRST): Schedule {
            return Schedule(type = ScheduleType.MONTHLY,
                    monthDay = monthDay,
                    weekDays = listOf(),
                    time = timeString,
                    offsetSeconds = OffsetDateTime.now().offset.totalSeconds)
        }
    }


    fun getOffsetTime(): OffsetTime {
        // Parsing throws when time is not two-digit HH:mm, for example 9:00, and ZoneOffset throws
        // when offsetSeconds lies outside plus or minus 18 hours.
        return LocalTime.parse(time, TIME_FORMATTER).atOffset(ZoneOffset.ofTotalSeconds(offsetSeconds))
    }
}
