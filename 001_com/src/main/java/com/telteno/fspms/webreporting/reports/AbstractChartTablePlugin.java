/*
 * Base for reports that draw a chart and a table from the same plugin. It sets defaults that
 * subclasses may override: one chart layer with no layer label, a table without host columns, and
 * plain text header and cell types. Subclasses still supply the name, title, chart data, column
 * count, headers and row values.
 */
package com.telteno.fspms.webreporting.reports;

import com.telteno.common.util.time.TimeSource;

import java.sql.SQLException;
import java.util.Locale;

import org.apache.avalon.framework.parameters.Parameters;

public abstract class AbstractChartTablePlugin extends GeneratorPluginData
	implements ChartGeneratorPlugin, TablePlugin
{
	protected AbstractChartTablePlugin()
	{}

	protected AbstractChartTablePlugin(TimeSource timeSource)
	{
		super(timeSource);
	}

	@Override
	abstract public String getName();

	@Override
	abstract public String getTitle(Parameters parameters, String title, Locale locale);


	@Override
	public int getChartLayerCount()
	{
		return 1;
	}

	@Override
	public String getChartLayerLabel(String[][] labelsAndValues, int layer)
	{
		return null;
	}

	@Override
	abstract public String[][] getChartLabelsAndValues(long nodeId, Parameters parameters) throws SQLException;


	@Override
	public boolean tableContainsHosts()
	{
		return false;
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
	 * Converts a one-based period number to zero-based, keeping 0 as the unset marker and reading
	 * -1 as the last period. With lastPeriod 12, -1 gives 11 and 3 gives 2, while both 0 and 1
	 * give 0.
	 */
	protected int normalizeTimePeriodIfNeeded(int period, int lastPeriod)
	{
		if (period == 0)
		{
			// do nothing if period is not set
		}
		else if (period == -1)
		{
			// -1 means last time period
			period = lastPeriod - 1;
		}
		else
		{
			// shift to zero-based period numbering
			--period;
		}
		return period;
	}
}
