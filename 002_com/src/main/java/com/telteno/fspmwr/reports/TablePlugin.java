package com.telteno.fspmwr.reports;

import java.sql.SQLException;

import org.apache.avalon.framework.parameters.Parameters;

/**
 * A generator plugin that can also produce a table; column count, header names, column types and
 * row values must agree on the same number of columns for a given set of parameters.
 */
public interface TablePlugin extends GeneratorPlugin {
    
    /**
     * Marks whether rows refer to hosts, letting callers treat such tables differently.
     */
    boolean tableContainsHosts();
    
    int getTableColumnCount(Parameters parameters);
    
    String getTableColumnHeaderType(Parameters parameters, int col);
    
    String[] getTableColumnHeaderNames(Parameters parameters);
    
    String getTableColumnType(Parameters parameters, int col);
    
    /**
     * Provides table values for plugin. Important notice: plugins should 
     * provide string representation for all values!
     * @param domainId - domain to report on
     * @param parameters - report parameters
     * @return TableData
     * @throws SQLException
     */
    TableData getTableColumnValues(Long domainId, Parameters parameters) throws SQLException;
}
