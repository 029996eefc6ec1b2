/*
 * Defines fixed calendar periods for trend reports, each splitting the time before an end instant
 * into a set number of sub-periods. Each constant supplies two steps: rounding a Calendar down to
 * its nearest pivot, and stepping back one sub-period. getTimePoints and getStartTimeInSecs both
 * round first and then step back periodsCount times, so they agree on the start. getTimePoints
 * returns ascending points, with the end time itself as the last point, and getTimePeriodLabel
 * formats one sub-period from two adjacent points. Calendars use the default time zone, and labels
 * use the resource locale.
 */
package com.telteno.fspms.webreporting.reports.alerts;

import com.telteno.common.lang.AssertUtils;
import com.telteno.common.util.ResourceUtils;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public abstract class CalendarTimePeriod implements TimePeriod {

    /**
     * Takes twelve two-hour steps back from the start of the current hour and labels each step as
     * a range of hours and minutes.
     */
    public final static CalendarTimePeriod DAY = new CalendarTimePeriod(12, "HH:mm", false) {
        @Override
        public String getVisibleName() {
            return ResourceUtils.getResourceString(CalendarTimePeriod.class, "DAY");
        }

        @Override
        protected long roundToClosestLeftPivotPoint(Calendar calendar) {
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MINUTE, 0);
            long time = calendar.getTimeInMillis();
            return time;
        }

        @Override
        protected long shiftToPreviousLeftPivotPoint(Calendar calendar) {
            calendar.add(Calendar.HOUR_OF_DAY, -2);
            long time = calendar.getTimeInMillis();
            return time;
        }

    };

    /**
     * Takes seven one-day steps back from midnight and labels each day with its weekday name only.
     */
    public final static CalendarTimePeriod WEEK = new CalendarTimePeriod(7, "EEEE", true) {
        @Override
        public String getVisibleName() {
            return ResourceUtils.getResourceString(CalendarTimePeriod.class, "WEEK");
        }

        @Override
        protected long roundToClosestLeftPivotPoint(Calendar calendar) {
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            long time = calendar.getTimeInMillis();
            return time;
        }

        @Override
        protected long shiftToPreviousLeftPivotPoint(Calendar calendar) {
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            long time = calendar.getTimeInMillis();
            return time;
        }
    };

    /**
     * Takes four one-week steps back from the first day of the current week; which day that is
     * depends on the Calendar's locale.
     */
    public final static CalendarTimePeriod MONTH = new CalendarTimePeriod(4, "dd MMMM", false) {
        @Override
        public String getVisibleName() {
            return ResourceUtils.getResourceString(CalendarTimePeriod.class, "MONTH");
        }

        @Override
        protected long roundToClosestLeftPivotPoint(Calendar calendar) {
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            // Setting DAY_OF_WEEK moves within the current week to the locale's first day, for
            // example Monday or Sunday.
            calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
            long time = calendar.getTimeInMillis();
            return time;
        }

        @Override
        protected long shiftToPreviousLeftPivotPoint(Calendar calendar) {
            calendar.add(Calendar.WEEK_OF_MONTH, -1);
            long time = calendar.getTimeInMillis();
            return time;
        }
    };

    /**
     * Takes six one-month steps back from the first of the current month and labels each step with
     * the month name.
     */
    public final static CalendarTimePeriod HALFYEAR = new CalendarTimePeriod(6, "MMMM", true) {
        @Override
        public String getVisibleName() {
            return ResourceUtils.getResourceString(CalendarTimePeriod.class, "HALFYEAR");
        }

        @Override
        protected long roundToClosestLeftPivotPoint(Calendar calendar) {
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            long time = calendar.getTimeInMillis();
            return time;
        }

        @Override
        protected long shiftToPreviousLeftPivotPoint(Calendar calendar) {
            calendar.add(Calendar.MONTH, -1);
            long time = calendar.getTimeInMillis();
            return time;
        }
    };

    /**
     * Uses the same rounding and step as HALFYEAR, but goes twelve months back.
     */
    public final static CalendarTimePeriod ONEYEAR = new CalendarTimePeriod(12, "MMMM", true) {
        @Override
        public String getVisibleName() {
            return ResourceUtils.getResourceString(CalendarTimePeriod.class, "ONEYEAR");
        }

        @Override
        protected long roundToClosestLeftPivotPoint(Calendar calendar) {
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            long time = calendar.getTimeInMillis();
            return time;
        }

        @Override
        protected long shiftToPreviousLeftPivotPoint(Calendar calendar) {
            calendar.add(Calendar.MONTH, -1);
            long time = calendar.getTimeInMillis();
            return time;
        }
    };

    private final int periodsCount;
    private final String dateFormat;
    /**
     * When true, a label is only the start point's date; otherwise it is a start-to-end range.
     */
    private boolean namedPeriod;

    protected CalendarTimePeriod(int periodsCount, String dateFormat, boolean namedPeriod) {
        this.periodsCount = periodsCount;
        this.dateFormat = dateFormat;
        this.namedPeriod = namedPeriod;
    }

    /**
     * Returns the same instant as the first point of getTimePoints, in seconds; the division drops
     * the milliseconds.
     */
    public long getStartTimeInSecs(long endTimeInMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(endTimeInMillis);
        roundToClosestLeftPivotPoint(calendar);
        for (int i = 0; i < periodsCount; i++) {
            shiftToPreviousLeftPivotPoint(calendar);
        }
        return calendar.getTimeInMillis() / 1000;
    }

    /**
     * Both hooks change the passed calendar in place and return its new time, so getTimePoints can
     * chain them on one Calendar.
     */
    protected abstract long roundToClosestLeftPivotPoint(Calendar calendar);

    protected abstract long shiftToPreviousLeftPivotPoint(Calendar calendar);

    /**
     * Example for DAY with an end of 14:37: the points gathered are 14:37, 14:00, 12:00 and so on
     * back to 14:00 the day before. Reversed, they give 14 points and 13 sub-periods, the last one
     * short. If the end already sits on a pivot, it is added only once, which gives 13 points.
     */
    @Override
    public long[] getTimePoints(long trendEndTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(trendEndTime);
        List<Long> points = new ArrayList<Long>();
        long rightPoint = calendar.getTimeInMillis();
        long leftPoint = roundToClosestLeftPivotPoint(calendar);
        addPointsForPeriod(leftPoint, rightPoint, points);
        for (int i = 0; i < getPeriodsCount(); i++) {
            rightPoint = leftPoint;
            leftPoint = shiftToPreviousLeftPivotPoint(calendar);
            addPointsForPeriod(leftPoint, rightPoint, points);
        }
        return reversePoints(points);
    }

    private long[] reversePoints(List<Long> points) {
        Collections.reverse(points);
        long[] timePoints = new long[points.size()];
        for (int i = 0; i < timePoints.length; i++)
            timePoints[i] = points.get(i);
        return timePoints;
    }

    private void addPointsForPeriod(long leftPoint, long rightPoint, List<Long> points) {
        AssertUtils.assertTrue(leftPoint <= rightPoint);
        // When the end time already lies on a pivot, the duplicate point is skipped, so that no
        // period is zero-length.
        if (!pointWasAddedWithPreviousPeriod(rightPoint, points))
            points.add(rightPoint);
        if (leftPoint != rightPoint)
            points.add(leftPoint);
    }

    private boolean pointWasAddedWithPreviousPeriod(long point, List<Long> points) {
        return !points.isEmpty() && points.get(points.size() - 1) == point;
    }

    @Override
    public String getTimePeriodLabel(long[] timePoints, int period) {
        // Only indexes up to length-2 can start a labelled period.
        AssertUtils.assertTrue(period <= timePoints.length - 2, "Max allowed period is " + Integer.toString(timePoints.length - 2) + 
            " but was " + Integer.toString(period));
        if (namedPeriod)
            return formatDate(timePoints[period]);
        long startTime = timePoints[period];
        long endTime = timePoints[period + 1];
        // Subtracting one second keeps adjacent ranges from sharing an end; a DAY period from
        // 14:00 to 16:00 is labelled "14:00 - 15:59".
        if (!isLastTimePeriod(timePoints, period))
            endTime -= 1000;
        return formatDate(startTime) + " - " + formatDate(endTime);
    }

    private String formatDate(long millis) {
        // Builds a new SimpleDateFormat with the resource locale on each call, so month and
        // weekday names follow that locale.
        Format format = new SimpleDateFormat(dateFormat, ResourceUtils.getResourceLocale());
        return format.format(new Date(millis));
    }

    private boolean isLastTimePeriod(long[] timePoints, int period) {
        return period == timePoints.length - 1;
    }

    private int getPeriodsCount() {
        return periodsCount;
    }

}
