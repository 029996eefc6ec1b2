/*
 * Turns a schedule text into the next execution time after a given moment. It understands
 * "daily[:HH][:MM]", "weekly:D[:HH][:MM]" with D from 1 to 7, and "monthly", where the hour
 * defaults to 22 and the minute to 00. Parsing uses two regular expressions plus range checks that
 * throw FormatException, which nextSendTime catches, so an unknown, malformed or null schedule
 * gives null.
 */
package com.telteno.fspms.service.scheduling;

import com.telteno.common.util.time.DateUtils;
import com.telteno.fspms.service.reporting.FormatException;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Calculates execution time for the given schedule
 */
public final class SchedulingCalendar {
    /**
     * Daily and weekly match by case-sensitive prefix, monthly by whole text ignoring case, so
     * "monthly:1" gives null.
     */
    private static final String DAILY = "daily";
    private static final String WEEKLY = "weekly:";
    private static final String MONTHLY = "monthly";

    /**
     * Each optional part is a colon group (1 or 3) around exactly two digits (2 or 4), so
     * "daily:8" does not match.
     */
    private static final Pattern dailySchedulePattern = Pattern.compile("daily(:(\\d\\d))?(:(\\d\\d))?");
    private static final Pattern weeklySchedulePattern = Pattern.compile("weekly:([1-7])(:(\\d\\d))?(:(\\d\\d))?");

    /**
     * Returns next schedule time for the given schedule
     *
     * @param time     currently-time
     * @param schedule details of schedule
     * @return the time of the next execution, or null if the schedule is missing or malformed
     */
    public ZonedDateTime nextSendTime(ZonedDateTime time, String schedule) {
        Objects.requireNonNull(time);
        if (schedule == null) {
            return null;
        }

        try {
            if (schedule.startsWith(DAILY)) {
                DailySchedule dailySchedule = parseDailySchedule(schedule);
                // Keeps the wall-clock time but relabels the zone and sets hour and minute; e.g.
                // at 07:15 with "daily:08:30" this is 08:30 the same day.
                ZonedDateTime thisDayScheduledTime = toUTC(time).withHour(dailySchedule.hour).withMinute(dailySchedule.minute);
                // Instants are compared with the current time shifted by the system offset; if
                // that is not strictly before the slot, equality included, the next day's slot is
                // returned.
                return withSystemTimeZoneOffset(time).isBefore(thisDayScheduledTime) ? thisDayScheduledTime : thisDayScheduledTime.plusDays(1);
            } else if (schedule.startsWith(WEEKLY)) {
                WeeklySchedule weeklySchedule = parseWeeklySchedule(schedule);
                // Day 1 is Monday and 7 Sunday, kept within the same week; e.g. on a Friday
                // "weekly:3" gives that week's Wednesday, which is past, so a week is added.
                ZonedDateTime thisWeekScheduledTime = toUTC(time).with(ChronoField.DAY_OF_WEEK, weeklySchedule.dayOfWeek).withHour(weeklySchedule.hour).withMinute(weeklySchedule.minute);
                return withSystemTimeZoneOffset(time).isBefore(thisWeekScheduledTime) ? thisWeekScheduledTime : thisWeekScheduledTime.plusWeeks(1);
            } else if (schedule.equalsIgnoreCase(MONTHLY)) {
                // On the first of the month before 22:00 by the shifted clock the run is that
                // evening; otherwise it is the first of next month at 22:00.
                if (withSystemTimeZoneOffset(time).get(ChronoField.DAY_OF_MONTH) == 1 && withSystemTimeZoneOffset(time).get(ChronoField.HOUR_OF_DAY) < 22) {
                    return toUTC(time.withHour(22).truncatedTo(ChronoUnit.HOURS));
                }
                return toUTC(time.plusMonths(1).withDayOfMonth(1).withHour(22).truncatedTo(ChronoUnit.HOURS));
            }
        } catch (FormatException e) {
            return null;
        }
        return null;
    }

    private static WeeklySchedule parseWeeklySchedule(String schedule) {
        Matcher matcher = weeklySchedulePattern.matcher(schedule);
        if (!matcher.matches()) {
            throw new FormatException("invalid weekly schedule format");
        }

        int day = Integer.parseInt(matcher.group(1));

        // The pattern guarantees two digits, so the check only rejects 24 to 99.
        int hour = matcher.group(2) != null ? Integer.parseInt(matcher.group(3)) : 22;
        checkHourRange(hour, "invalid weekly schedule format: hour is out of range " + hour);

        int minute = matcher.group(4) != null ? Integer.parseInt(matcher.group(5)) : 0;
        checkMinuteRange(minute, "invalid weekly schedule format: minute is out of range " + minute);

        return new WeeklySchedule(day, hour, minute);
    }

    private static void checkMinuteRange(int minute, String message) {
        if (minute < 0 || minute > 59) {
            throw new FormatException(message);
        }
    }

    private static final class WeeklySchedule {
        final int dayOfWeek;
        final int hour;
        final int minute;

        private WeeklySchedule(int dayOfWeek, int hour, int minute) {
            this.dayOfWeek = dayOfWeek;
            this.hour = hour;
            this.minute = minute;
        }
    }

    private static DailySchedule parseDailySchedule(String schedule) {
        Matcher matcher = dailySchedulePattern.matcher(schedule);
        if (!matcher.matches()) {
            throw new FormatException("invalid daily schedule format");
        }

        int hour = matcher.group(1) != null ? Integer.parseInt(matcher.group(2)) : 22;
        checkHourRange(hour, "invalid daily schedule format: hour is out of range " + hour);

        int minute = matcher.group(3) != null ? Integer.parseInt(matcher.group(4)) : 0;
        checkMinuteRange(minute, "invalid daily schedule format: minute is out of range " + minute);

        return new DailySchedule(hour, minute);
    }

    private static void checkHourRange(int hour, String message) {
        if (hour < 0 || hour > 23) {
            throw new FormatException(message);
        }
    }

    private static final class DailySchedule {
        final int hour;
        final int minute;

        private DailySchedule(int hour, int minute) {
            this.hour = hour;
            this.minute = minute;
        }
    }

    private static ZonedDateTime toUTC(ZonedDateTime zonedDateTime) {
        // Replaces the zone with the system zone keeping local date and time, without converting
        // the instant, and drops seconds.
        return zonedDateTime.withZoneSameLocal(DateUtils.systemTimeZone).truncatedTo(ChronoUnit.MINUTES);
    }

    private static ZonedDateTime withSystemTimeZoneOffset(ZonedDateTime zonedDateTime) {
        return zonedDateTime.plusSeconds(DateUtils.systemTimeZone.getRules().getOffset(Instant.now()).getTotalSeconds())
                .truncatedTo(ChronoUnit.MINUTES);
    }
}
