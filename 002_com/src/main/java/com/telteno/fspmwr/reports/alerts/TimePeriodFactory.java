/*
 * Maps trend names, ignoring case, to the CalendarTimePeriod constants; alltime means the
 * twelve-month period.
 */
package com.telteno.fspmwr.reports.alerts;

import com.telteno.common.lang.StringUtils;

import org.apache.avalon.framework.parameters.Parameters;

public class TimePeriodFactory {
    public static TimePeriod getTimePeriod(Parameters params, String defaultValue) {
        // Reads the trend parameter, lowercased; an empty value also falls back to defaultValue.
        String periodStr = StringUtils.toLowerCase(params.getParameter("trend", defaultValue));
        if (StringUtils.isNullOrEmpty(periodStr)) periodStr = defaultValue;
        return getTimePeriod(periodStr);
    }

    public static TimePeriod getTimePeriod(String name) {
        if (name.equalsIgnoreCase("day")) return CalendarTimePeriod.DAY;
        if (name.equalsIgnoreCase("week")) return CalendarTimePeriod.WEEK;
        if (name.equalsIgnoreCase("month")) return CalendarTimePeriod.MONTH;
        if (name.equalsIgnoreCase("halfyear")) return CalendarTimePeriod.HALFYEAR;
        if (name.equalsIgnoreCase("alltime")) return CalendarTimePeriod.ONEYEAR;

        // Any other name is rejected rather than replaced by a default.
        throw new IllegalArgumentException("Unknown trend name: " + name);
    }
}
