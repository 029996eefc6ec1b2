/*
 * Contract for a named trend period that gives its start time, boundary points and slot labels.
 */
package com.telteno.fspmwr.reports.alerts;

public interface TimePeriod {
    String getVisibleName();

    long getStartTimeInSecs(long endTime);

    long[] getTimePoints(long trendEndTime);

    String getTimePeriodLabel(long[] timePoints, int period);
}
