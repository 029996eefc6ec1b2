/*
 * A trend range: its display name, start time, bucket boundaries and a label for each bucket.
 */
package com.telteno.fspms.webreporting.reports.alerts;

public interface TimePeriod {
	public String getVisibleName();

	public long getStartTimeInSecs(long now);

	public long[] getTimePoints(long now);

	public String getTimePeriodLabel(long[] timePoints, int timePeriod);
}
