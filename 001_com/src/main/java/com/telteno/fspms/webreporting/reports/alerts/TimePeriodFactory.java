/*
 * Resolves a trend name to one of the CalendarTimePeriod constants. The name comes from the
 * "trend" parameter or a caller-supplied default.
 */
package com.telteno.fspms.webreporting.reports.alerts;

import com.telteno.common.lang.StringUtils;

import org.apache.avalon.framework.parameters.Parameters;

public class TimePeriodFactory {
	public static TimePeriod getTimePeriod(Parameters params, String defaultValue) {
		String name = StringUtils.toLowerCase(params.getParameter("trend", defaultValue));
		// A blank parameter value falls back to the default instead of failing the lookup.
		if (StringUtils.isBlank(name)) {
			name = defaultValue;
		}

		return getTimePeriod(name);
	}

	/**
	 * Names match case-insensitively.
	 */
	public static TimePeriod getTimePeriod(String name) {
		if (name.equalsIgnoreCase("day")) {
			return CalendarTimePeriod.DAY;
		}
		if (name.equalsIgnoreCase("week")) {
			return CalendarTimePeriod.WEEK;
		}
		if (name.equalsIgnoreCase("month")) {
			return CalendarTimePeriod.MONTH;
		}

		if (name.equalsIgnoreCase("halfyear")) {
			return CalendarTimePeriod.HALFYEAR;
		}

		// "alltime" maps to the one-year period.
		if (name.equalsIgnoreCase("alltime")) {
			return CalendarTimePeriod.ONEYEAR;
		}

		// Any name not listed above fails here, so defaults passed in must be one of these names.
		throw new IllegalArgumentException("Unknown trend name: " + name);
	}
}
