package com.telteno.fspms.reporting.service.schedule

import com.telteno.fspms.api.reporting.DayOfMonth
import com.telteno.fspms.api.reporting.Schedule
import com.telteno.fspms.api.reporting.ScheduleType
import java.time.DayOfWeek
import java.time.Instant
import java.time.OffsetDateTime
import java.time.temporal.ChronoField.DAY_OF_WEEK
import java.time.temporal.ChronoUnit

/**
 * Calculates the next time to send scheduled report based on given schedule
 * Offset time in [com.telteno.fspms.api.reporting.Schedule.offsetTime] used to calculate next send time
 * @param now Current time
 * @param schedule Report schedule provided by user
 */
fun calcNextSendTime(now: Instant, schedule: Schedule): Instant {
    // construct today date at the scheduled time in the schedule's offset
    val today = now
        .atOffset(schedule.getOffsetTime().offset)
        .withHour(schedule.getOffsetTime().hour)
        .withMinute(schedule.getOffsetTime().minute)
        .truncatedTo(ChronoUnit.MINUTES)

    // The time of day and the offset come from the schedule, so day boundaries are judged in the
    // schedule's offset, not the server's.
    return when (schedule.type) {
        // The when has no else branch, so a new ScheduleType will not compile until it is handled
        // here.
        ScheduleType.DAILY -> getDailyNextTime(now, today)
        ScheduleType.WEEKLY -> getWeeklyNextTime(now, today, schedule.weekDays)
        ScheduleType.MONTHLY -> getMonthlyNextTime(now, today, schedule.monthDay)
    }
}

/**
 * Calculates next occurrence of daily scheduled report generation
 * @param now Current time
 * @param today Today's scheduled time
 * @return Next report generation time
 */
private fun getDailyNextTime(now: Instant, today: OffsetDateTime): Instant {
    // Equal counts as passed, so a run at exactly the scheduled minute schedules the next day
    // instead of firing twice.
    val todayPassed = !now.atOffset(today.offset).isBefore(today)
    return if (todayPassed) {
        // next occurrence should be calculated for tomorrow
        today.plusDays(1).toInstant()
    } else {
        // Today's time is still ahead, so it is returned unchanged, e.g. now 08:00 with a 09:00
        // schedule gives 09:00 today.
        today.toInstant()
    }
}

/**
 * Calculates next occurrence of weekly scheduled report generation
 * @param now Current time
 * @param today Today's scheduled time
 * @param weekDays List of day of weeks where scheduling should occurs
 * @return Next report generation time
 */
private fun getWeeklyNextTime(now: Instant, today: OffsetDateTime, weekDays: List<DayOfWeek>): Instant {

    // all possible scheduling days with keeping the same time as today
    val candidates = weekDays.map { scheduledDow ->
        today.with(DAY_OF_WEEK, scheduledDow.value.toLong())
    }

    // filter out days of weeks that are passed by now and select earliest one if there is any
    // otherwise select first available weekday
    return candidates
        .filter { candidate -> now.atOffset(today.offset).isBefore(candidate) }
        .minOrNull()?.toInstant() ?: (
        today
            .with(DAY_OF_WEEK, weekDays.minOrNull()!!.value.toLong())
            .plusWeeks(1)
            .toInstant()
        )
}

/**
 * Calculated next time for monthly scheduled report generation
 * @param now Current time
 * @param today Today's scheduled time
 * @param dayOfMonth Scheduling day of month
 * @return Next report generation time
 */
private fun getMonthlyNextTime(now: Instant, today: OffsetDateTime, dayOfMonth: DayOfMonth): Instant {
    // DayOfMonth decides how the day is placed in the month of the given date; only the month of
    // today matters here.
    val dayOfMonthTime = dayOfMonth.getDayOfMonthTime(today)

    // use this month's time if it is not passed yet
    val nextMonthDate =
        if (now.isBefore(dayOfMonthTime)) {
            // Strictly before: at the exact scheduled instant the next month's date is used.
            dayOfMonthTime
        } else {
            null
        }

    // otherwise use the scheduled day of next month
    return nextMonthDate ?: dayOfMonth
        .getDayOfMonthTime(
            today
                .plusMonths(1)
        )
}
