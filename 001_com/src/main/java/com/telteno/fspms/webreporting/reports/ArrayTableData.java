/*
 * Table data backed by a row-major string array, plus a list of row indices that are marked as
 * summary rows; the one-argument constructor marks none.
 */
package com.telteno.fspms.webreporting.reports;

import java.util.Collections;
import java.util.List;

public class ArrayTableData implements TableData
{
	private final static List<Integer> EMPTY_INDICES_LIST = Collections.emptyList();

	private final String[][] data;
	private final List<Integer> summaryRowsIndices;

	public ArrayTableData(String[][] data)
	{
		this(data, EMPTY_INDICES_LIST);
	}

	public ArrayTableData(String[][] data, List<Integer> summaryRowsIndices)
	{
		this.data = data;
		this.summaryRowsIndices = summaryRowsIndices;
	}

	@Override
	public int getRowCount()
	{
		return data.length;
	}

	/**
	 * Takes the width from the first row, so it needs at least one row.
	 */
	@Override
	public int getColumnCount()
	{
		return data[0].length;
	}

	@Override
	public String getValue(int row, int col)
	{
		return data[row][col];
	}

	@Override
	public boolean isSummaryRow(int row)
	{
		return summaryRowsIndices.contains(row);
	}
}
