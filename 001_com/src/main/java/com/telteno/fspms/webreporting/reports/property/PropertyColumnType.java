package com.telteno.fspms.webreporting.reports.property;

import com.telteno.common.lang.LongUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.ResourceUtils;
import com.telteno.common.util.time.DateUtils;

import java.time.Instant;

/**
 * Formatting rules for each column type. getVisualRepresentation returns blank input unchanged and
 * passes everything else to the constant's implementation.
 */
public enum PropertyColumnType {
	TEXT_STRING {
		@Override
		protected String getVisualRepresentationImpl(String value) {
			return value;
		}
	},
	LONG {
		@Override
		protected String getVisualRepresentationImpl(String value) {
			return value;
		}
	},
	DATE {
		@Override
		public String getVisualRepresentationImpl(String value) {
			// Takes seconds. Invalid text becomes 0, so it formats as the epoch.
			final long time = LongUtils.parseLongIfValid(value, 0L) * 1000L;
			return DateUtils.yearToMinutesFormatter.format(Instant.ofEpochMilli(time));
		}
	},
	DELTA {
		private static final long MILLIS_IN_HOUR = 3600000L;
		private static final long MILLIS_IN_DAY = 86400000L;

		@Override
		public String getVisualRepresentationImpl(String value) {
			// Splits seconds into days and whole hours with a sign. For example, "90000" is
			// 90,000,000 ms, which is 1 day with 3,600,000 ms left over, so 1 hour.
			long time = LongUtils.parseLongIfValid(value, 0L) * 1000L;

			final int sign = time < 0 ? -1 : 1;

			long days = 0;
			time *= sign;
			// The test is strictly greater, so exactly 86400 seconds stays as 0 days and 24 hours.
			if (time > MILLIS_IN_DAY) {
				days = time / MILLIS_IN_DAY;
				time -= (days * MILLIS_IN_DAY);
			}

			return ResourceUtils.getResourceString("delta", sign < 0 ? "-" : "", days, time / MILLIS_IN_HOUR);
		}
	},
	BOOLEAN {
		@Override
		public String getVisualRepresentationImpl(String value) {
			// Only "1" shows as enabled, and any other non-blank value shows as disabled.
			return (StringUtils.equalIgnoreCase(value, "1")) ? ResourceUtils.getResourceString("enabled") : ResourceUtils.getResourceString("disabled");
		}
	};

	public String getVisualRepresentation(String value) {
		if (StringUtils.isBlank(value)) {
			return value;
		}
		return getVisualRepresentationImpl(value);
	}

	protected abstract String getVisualRepresentationImpl(String value);
}
