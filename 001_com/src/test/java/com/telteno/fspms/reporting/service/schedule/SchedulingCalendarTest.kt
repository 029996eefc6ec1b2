/*
 * Checks calcNextSendTime, which takes the current instant and a Schedule and returns the next
 * send instant. Each case is built by schedule at 09:30 local time with a 7200-second offset.
 * Every expected instant therefore falls at 07:30 UTC. The cases cover a send time that is exactly
 * reached, wrapping to the next listed weekday or month, and a last day of the month in a leap
 * year.
 */
package com.telteno.fspms.reporting.service.schedule

import com.telteno.fspms.api.reporting.DayOfMonth
import com.telteno.fspms.api.reporting.Schedule
import com.telteno.fspms.api.reporting.ScheduleType
import java.time.DayOfWeek
import java.time.Instant
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

/**
 * When the report scheduler sends a scheduled report next (calcNextSendTime), in the time zone of
 * the schedule (here UTC+2).
 */
class SchedulingCalendarTest {

    /**
     * An offset of 7200 s is UTC+2, so 09:30 local is 07:30Z; weekdays and month day have
     * defaults, so each test sets only what its type uses.
     */
    private fun schedule(type: ScheduleType, weekDays: List<DayOfWeek> = emptyList(), monthDay: DayOfMonth = DayOfMonth.FIRST) =
        Schedule(type, monthDay, weekDays, "09:30", 7200)

    /**
     * Compares ISO-8601 text so that failures show readable instants.
     */
    private fun next(now: String, schedule: Schedule) = calcNextSendTime(Instant.parse(now), schedule).toString()

    @Test
    fun aDailyReportIsSentTodayUntilItsTimeAndFromThenOnTomorrow() {
        val daily = schedule(ScheduleType.DAILY)
        assertEquals("2021-03-10T07:30:00Z", next("2021-03-10T07:29:59Z", daily))
        // Exactly at 07:30:00Z the send time counts as passed, so the next day is chosen.
        assertEquals("2021-03-11T07:30:00Z", next("2021-03-10T07:30:00Z", daily))
        // 23:00 UTC is already the next day in UTC+2.
        assertEquals("2021-03-11T07:30:00Z", next("2021-03-10T23:00:00Z", daily))
    }

    @Test
    fun aWeeklyReportIsSentOnTheNextOfItsDaysAndAfterTheLastOneOnTheFirstOneOfNextWeek() {
        val weekly = schedule(ScheduleType.WEEKLY, listOf(DayOfWeek.FRIDAY, DayOfWeek.MONDAY))
        // 2021-03-10 is a Wednesday.
        assertEquals("2021-03-12T07:30:00Z", next("2021-03-10T12:00:00Z", weekly))
        // Friday at its send time moves on to Monday, the next listed day.
        assertEquals("2021-03-15T07:30:00Z", next("2021-03-12T07:30:00Z", weekly))
        // Saturday is past Friday, the last listed day of the week, so the report goes out on the
        // following Monday.
        assertEquals("2021-03-15T07:30:00Z", next("2021-03-13T12:00:00Z", weekly))
    }

    @Test
    fun aMonthlyReportIsSentOnTheFirstOrLastDayOfThisMonthOrElseTheNext() {
        // On the 1st at the send time, the next first of the month is chosen.
        assertEquals("2021-04-01T07:30:00Z", next("2021-03-01T07:30:00Z", schedule(ScheduleType.MONTHLY)))
        val last = schedule(ScheduleType.MONTHLY, monthDay = DayOfMonth.LAST)
        // 2020 is a leap year, so February's last day is the 29th.
        assertEquals("2020-02-29T07:30:00Z", next("2020-02-10T12:00:00Z", last))
        // 08:00Z is 10:00 local on 31 January, past 09:30, so the next last day is 28 February
        // 2021.
        assertEquals("2021-02-28T07:30:00Z", next("2021-01-31T08:00:00Z", last))
    }
}
