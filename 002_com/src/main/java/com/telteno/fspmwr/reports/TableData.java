package com.telteno.fspmwr.reports;

/**
 * Read-only grid of strings that a report table is rendered from.
 */
public interface TableData {
    /**
     * Returns number of rows in the table data
     * @return number of rows 
     */
    int getRowCount();
    
    /**
     * Returns number of columns in the table data
     * @return number of columns 
     */
    int getColumnCount();
    
    /**
     * Returns value of the row, column
     * All values are strings
     * @param row - row number
     * @param col - column number
     * @return String
     */
    String getValue(int row, int col);

    /**
     * If the entire row has different colour, this method needs to return true 
     * for that row.
     * @param row - row number
     * @return true for a summary row
     */
    boolean isSummaryRow(int row);
}
