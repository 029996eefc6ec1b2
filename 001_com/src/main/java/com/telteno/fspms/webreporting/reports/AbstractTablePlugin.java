/*
 * Base for table-only reports whose rows list hosts by default, with text headers and cells.
 * Column names come from class resources keyed by index. They can be turned into header links that
 * request the page again sorted by that column. The same "sort" parameter drives the row
 * comparator: it is a signed one-based column number whose sign picks the direction.
 */
package com.telteno.fspms.webreporting.reports;

import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.ResourceUtils;
import com.google.common.html.HtmlEscapers;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.apache.avalon.framework.parameters.Parameters;

public abstract class AbstractTablePlugin extends GeneratorPluginData implements TablePlugin
{
	@Override
	abstract public String getName();

	@Override
	abstract public String getTitle(Parameters parameters, String title, Locale locale);


	@Override
	public boolean tableContainsHosts()
	{
		return true;
	}

	@Override
	abstract public int getTableColumnCount(Parameters parameters);

	@Override
	public String getTableColumnHeaderType(Parameters parameters, int colIndex)
	{
		return "text";
	}

	@Override
	abstract public String[] getTableColumnHeaderNames(Parameters parameters);

	@Override
	public String getTableColumnType(Parameters parameters, int colIndex)
	{
		return "text";
	}

	@Override
	abstract public TableData getTableColumnValues(long nodeId, Parameters parameters) throws SQLException;

	/**
	 * Looks up the resource "table-column-N" relative to the runtime subclass, so each concrete
	 * plugin carries its own header texts; parameters are not used here.
	 */
	protected String getColumnName(Parameters parameters, int colIndex)
	{
		return ResourceUtils.getResourceString(getClass(), "table-column-" + colIndex);
	}

	/**
	 * Builds one header cell per column. Blank names and print mode give plain text; otherwise the
	 * cell is a link filled from the columnLinkTemplate resource, carrying id, page, group,
	 * report, limit, start, trend and a new sort value.
	 */
	protected final String[] getColumnNamesAsSortingLinks(Parameters parameters)
	{
		List<String> columnNames = this.getColumnNames(parameters);
		int columnCount = this.getTableColumnCount(parameters);
		String[] columnLinks = new String[columnCount];

		int limit = parameters.getParameterAsInteger("limit", -1);
		int start = parameters.getParameterAsInteger("start", -1);
		int sort = parameters.getParameterAsInteger("sort", 1);
		String trend = parameters.getParameter("trend", "day");

		for (int i = 0; i < columnNames.size(); i++)
		{
			String name = columnNames.get(i);

			if (StringUtils.isBlank(name) || parameters.getParameterAsBoolean("print", false))
			{
				columnLinks[i] = StringUtils.normalizeNullToEmpty(name);
			}
			else
			{
				// Every link flips the direction of the current sort: with sort=2, column index 0
				// links to sort=-1, and with sort=-3 it links to sort=1. Limit and start are added
				// only when they were given.
				columnLinks[i] = ResourceUtils.getResourceString("columnLinkTemplate", new Object[] {
					"/page.html",
					escapeHtml(parameters.getParameter("id", String.valueOf(1L))),
					escapeHtml(parameters.getParameter("page", "")),
					escapeHtml(parameters.getParameter("group", "")),
					escapeHtml(parameters.getParameter("report", "")),
					limit != -1 ? "&limit=" + limit : "",
					start != -1 ? "&start=" + start : "",
					!StringUtils.isBlank(trend) ? "&trend=" + escapeHtml(trend) : "",
					"&sort=" + (sort > 0 ? (-1) * (i+1) : (i+1)),
					name
				});
			}
		}

		return columnLinks;
	}

	private static String escapeHtml(String value)
	{
		return value == null ? null : HtmlEscapers.htmlEscaper().escape(value);
	}

	protected List<String> getColumnNames(Parameters parameters)
	{
		List<String> columnNames = new ArrayList<String>();
		for (int i = 0; i < getTableColumnCount(parameters); ++i)
		{
			columnNames.add(this.getColumnName(parameters, i));
		}
		return columnNames;
	}

	/**
	 * Indexes the column by the absolute sort value minus one and multiplies String.compareTo by
	 * the signed value, so sort=-2 orders column index 1 descending. The comparison is on text, so
	 * "10" sorts before "9".
	 */
	protected Comparator<String[]> getRowComparator(Parameters parameters)
	{
		final int sortingColumn = this.getSortingColumn(parameters);

		return (o1, o2) ->
		{
			int sortingIndex = Math.abs(sortingColumn) - 1;
			return sortingColumn * o1[sortingIndex].compareTo(o2[sortingIndex]);
		};
	}

	/**
	 * Falls back to 1 when the requested column lies beyond the column count: with 5 columns,
	 * sort=-7 becomes 1.
	 */
	protected int getSortingColumn(Parameters parameters)
	{
		int sort = parameters.getParameterAsInteger("sort", 1);
		if (Math.abs(sort) > getTableColumnCount(parameters))
		{
			sort = 1;
		}
		return sort;
	}
}
