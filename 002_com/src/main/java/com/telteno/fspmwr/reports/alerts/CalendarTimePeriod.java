/*
 * Splits the time before a given end instant into a fixed number of calendar slots for alert trend
 * charts, and labels each slot. Each constant supplies two steps: rounding a Calendar down to the
 * start of the slot that holds the end time, and moving it back one slot. getStartTimeInSecs and
 * getTimePoints both round once and then step back periodsCount times on the same Calendar, so the
 * rounding has to come first. getTimePeriodLabel reads the ascending array that getTimePoints
 * returns. Calendar.getInstance uses the JVM default time zone and locale, and the locale also
 * decides the first day of the week.
 */
package com.telteno.fspmwr.reports.alerts;

import com.telteno.common.lang.AssertUtils;
import com.telteno.common.lang.LongUtils;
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
     * Twelve two-hour slots back from the top of the current hour, labelled as HH:mm ranges; an
     * end at 14:37 rounds to 14:00, and twelve steps reach 14:00 the day before.
     */
    public final static CalendarTimePeriod DAY = new CalendarTimePeriod(12, "HH:mm", false) {
        public String getVisibleName() {
            return ResourceUtils.getResourceString(CalendarTimePeriod.class, "DAY");
        }

        protected long roundToClosestLeftPivotPoint(Calendar calendar) {
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MINUTE, 0);
            return calendar.getTimeInMillis();
        }

        protected long shiftToPreviousLeftPivotPoint(Calendar calendar) {
            calendar.add(Calendar.HOUR_OF_DAY, -2);
            return calendar.getTimeInMillis();
        }
    };

    /**
     * Seven one-day slots starting at midnight, each labelled only by the weekday name of its
     * start.
     */
    public final static CalendarTimePeriod WEEK = new CalendarTimePeriod(7, "EEEE", true) {
        public String getVisibleName() {
            return ResourceUtils.getResourceString(CalendarTimePeriod.class, "WEEK");
        }

        protected long roundToClosestLeftPivotPoint(Calendar calendar) {
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            return calendar.getTimeInMillis();
        }

        protected long shiftToPreviousLeftPivotPoint(Calendar calendar) {
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            return calendar.getTimeInMillis();
        }
    };

    /**
     * Four one-week slots starting on the first day of the week, labelled as day.month start and
     * end.
     */
    public final static CalendarTimePeriod MONTH = new CalendarTimePeriod(4, "dd.MM", false) {
        public String getVisibleName() {
            return ResourceUtils.getResourceString(CalendarTimePeriod.class, "MONTH");
        }

        protected long roundToClosestLeftPivotPoint(Calendar calendar) {
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            // Moves back within the current week to its first day, so the pivot can lie before the
            // end's own day; a Wednesday end with Monday as the first day goes back to Monday.
            calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
            return calendar.getTimeInMillis();
        }

        protected long shiftToPreviousLeftPivotPoint(Calendar calendar) {
            calendar.add(Calendar.WEEK_OF_MONTH, -1);
            return calendar.getTimeInMillis();
        }
    };

    /**
     * Six one-month slots starting on the first of the month, each labelled by the month name of
     * its start.
     */
    public final static CalendarTimePeriod HALFYEAR = new CalendarTimePeriod(6, "MMMM", true) {
        public String getVisibleName() {
            return ResourceUtils.getResourceString(CalendarTimePeriod.class, "HALFYEAR");
        }

        protected long roundToClosestLeftPivotPoint(Calendar calendar) {
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            return calendar.getTimeInMillis();
        }

        protected long shiftToPreviousLeftPivotPoint(Calendar calendar) {
            calendar.add(Calendar.MONTH, -1);
            return calendar.getTimeInMillis();
        }
    };

    /**
     * Same rounding and step as HALFYEAR, but with twelve slots; TimePeriodFactory returns it for
     * alltime.
     */
    public final static CalendarTimePeriod ONEYEAR = new CalendarTimePeriod(12, "MMMM", true) {
        public String getVisibleName() {
            return ResourceUtils.getResourceString(CalendarTimePeriod.class, "ONEYEAR");
        }

        protected long roundToClosestLeftPivotPoint(Calendar calendar) {
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            return calendar.getTimeInMillis();
        }

        protected long shiftToPreviousLeftPivotPoint(Calendar calendar) {
            calendar.add(Calendar.MONTH, -1);
            return calendar.getTimeInMillis();
        }
    };

    /**
     * Number of full slots stepped back from the rounded pivot.
     */
    private final int periodsCount;
    /**
     * SimpleDateFormat pattern for labels, applied with the resource locale.
     */
    private final String dateFormat;
    /**
     * When true a label is only the start date; when false it is a start - end range.
     */
    private boolean namedPeriod;

    protected CalendarTimePeriod(int periodsCount, String dateFormat, boolean namedPeriod) {
        this.periodsCount = periodsCount;
        this.dateFormat = dateFormat;
        this.namedPeriod = namedPeriod;
    }

    /**
     * Gives the start of the oldest full slot in seconds: round down, step back periodsCount
     * times, then divide the millis by 1000.
     */
    public long getStartTimeInSecs(long endTimeInMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(endTimeInMillis);

        roundToClosestLeftPivotPoint(calendar);
        for (int i = 0; i < periodsCount; i++) {
            shiftToPreviousLeftPivotPoint(calendar);
        }

        return calendar.getTimeInMillis()/1000;
    }

    /**
     * Must move the calendar to the start of the slot that contains its time and return that
     * instant in millis.
     */
    protected abstract long roundToClosestLeftPivotPoint(Calendar calendar);

    /**
     * Must move the calendar back exactly one slot from a pivot and return the new instant in
     * millis.
     */
    protected abstract long shiftToPreviousLeftPivotPoint(Calendar calendar);

    /**
     * Builds the slot boundaries from the end time backwards, then reverses them into ascending
     * order. For DAY ending at 14:37, the list is 14:37, 14:00, 12:00, and so on down to 14:00 the
     * day before: 14 points, returned oldest first. An end that already sits on a pivot gives one
     * point fewer.
     */
    public long[] getTimePoints(long trendEndTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(trendEndTime);

        List<Long> points = new ArrayList<Long>();
        // Read before rounding, because rounding changes the calendar.
        long rightPoint = calendar.getTimeInMillis();
        long leftPoint = roundToClosestLeftPivotPoint(calendar);

        // The first, partial period runs from the rounded pivot to the exact end time. It is left
        // out when the end time is already on a pivot.
        addPointsForPeriod(leftPoint, rightPoint, points);
        for (int i = 0; i < getPeriodsCount(); i++) {
            // Each older slot ends where the newer one began, so the pivot just reached becomes
            // the new right edge.
            rightPoint = leftPoint;
            leftPoint = shiftToPreviousLeftPivotPoint(calendar);
            addPointsForPeriod(leftPoint, rightPoint, points);
        }

        return reversePoints(points);
    }

    /**
     * Reverses the list in place, then unboxes it into a primitive array.
     */
    private long[] reversePoints(List<Long> points) {
        Collections.reverse(points);
        long[] timePoints = new long[points.size()];
        for (int i = 0; i < timePoints.length; i++) timePoints[i] = points.get(i);
        return timePoints;
    }

    /**
     * Appends the right edge and then the left edge, keeping descending order. A right edge equal
     * to the last stored point is skipped, and so is a left edge equal to its right edge, so
     * shared boundaries and zero-length slots add no duplicates.
     */
    private void addPointsForPeriod(long leftPoint, long rightPoint, List<Long> points) {
        AssertUtils.assertTrue(leftPoint <= rightPoint);
        if (!pointWasAddedWithPreviousPeriod(rightPoint, points)) {
            points.add(LongUtils.asLong(rightPoint));
        }
        if (leftPoint != rightPoint) {
            points.add(LongUtils.asLong(leftPoint));
        }
    }

    private boolean pointWasAddedWithPreviousPeriod(long point, List<Long> points) {
        return !points.isEmpty() && points.get(points.size() - 1) == point;
    }

    /**
     * Labels the slot from timePoints[period] to timePoints[period + 1]; period may be at most
     * length - 2 so that the next point exists.
     */
    public String getTimePeriodLabel(long[] timePoints, int period) {
        AssertUtils.assertTrue(period <= timePoints.length - 2,
                "Max allowed period is " + Integer.toString(timePoints.length - 2) + " but was " + Integer.toString(period));
        if (namedPeriod) return formatDate(timePoints[period]);

        long startTime = timePoints[period];
        long endTime = timePoints[period + 1];
        // Pulling the end back one second keeps neighbouring ranges from sharing a boundary; DAY
        // points 12:00 and 14:00 print as 12:00 - 13:59.
        if (!isLastTimePeriod(timePoints, period)) endTime -= 1000;

        return formatDate(startTime) + " - " + formatDate(endTime);
    }

    /**
     * Builds a new SimpleDateFormat on each call, using the configured pattern and the resource
     * locale.
     */
    private String formatDate(long millis) {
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
