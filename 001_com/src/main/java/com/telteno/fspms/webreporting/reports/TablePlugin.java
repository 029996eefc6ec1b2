/*
 * Adds table output to a report plugin: the column count, header names and types, the cell type of
 * each column, row values for a tree node, and whether the rows list hosts.
 */
package com.telteno.fspms.webreporting.reports;

import java.sql.SQLException;

import org.apache.avalon.framework.parameters.Parameters;

public interface TablePlugin extends GeneratorPlugin
{
	boolean tableContainsHosts();

	int getTableColumnCount(Parameters parameters);
	String getTableColumnHeaderType(Parameters parameters, int colIndex);
	String[] getTableColumnHeaderNames(Parameters parameters);
	String getTableColumnType(Parameters parameters, int colIndex);
	TableData getTableColumnValues(long nodeId, Parameters parameters) throws SQLException;
}
