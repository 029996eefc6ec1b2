/*
 * Adds chart output to a report plugin: a layer count, a label per layer, and label/value rows
 * loaded for a tree node.
 */
package com.telteno.fspms.webreporting.reports;

import java.sql.SQLException;

import org.apache.avalon.framework.parameters.Parameters;

public interface ChartGeneratorPlugin extends GeneratorPlugin
{
	int getChartLayerCount();
	String getChartLayerLabel(String[][] labelsAndValues, int layer);
	String[][] getChartLabelsAndValues(long nodeId, Parameters parameters) throws SQLException;
}
