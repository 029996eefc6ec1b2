/*
 * Read-only grid of string cells, with some rows flagged as summaries.
 */
package com.telteno.fspms.webreporting.reports;

public interface TableData
{
	int getRowCount();
	int getColumnCount();
	String getValue(int row, int col);

	boolean isSummaryRow(int row);
}
