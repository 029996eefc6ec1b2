package com.telteno.common.awt.table.item;

import java.net.URI;

import javax.swing.Icon;

/**
 * Adds icons and links to the cells of an {@link ItemsTable}. Each method gets the cell value, as
 * returned by the column's {@link AbstractItemProperty#getValue}.
 */
public interface ItemRenderingCustomizer<T> {

    /**
     * 0 means no icon; getObjectIcon is then not called for the cell.
     */
    int getObjectIconCount(Object obj);

    /**
     * @param index 0 to getObjectIconCount(obj) - 1; the icons are shown left to right
     */
    Icon getObjectIcon(Object obj, int index, boolean selected);

    /**
     * Returns the link of the cell, or null when the cell is plain text. Clicking a linked cell
     * reports the link to the table's hyperlink activation listeners.
     *
     * @param row view row index
     * @param column view column index
     */
    URI getObjectUri(Object obj, int row, int column);
}
