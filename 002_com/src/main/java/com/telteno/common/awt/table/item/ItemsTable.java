/*
 * Shows a list of items in a JTable, with one row per item and one column per item property. The
 * inner model answers row and column queries straight from the items and properties lists. The
 * renderer takes the shown text from the property rather than from the cell value. An optional
 * customizer adds icons and links per cell, and a click on a linked cell passes the link and the
 * click point to every registered hyperlink listener.
 */
package com.telteno.common.awt.table.item;

import com.telteno.common.awt.HyperlinkActivationListener;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Read-only table showing one item per row and one {@link AbstractItemProperty} per column.
 */
public class ItemsTable<T> extends JTable {

    private static final long serialVersionUID = -6480283521802627493L;

    private static final int ICON_SIZE = 16;
    private static final int ICON_GAP = 2;
    private static final String LINK_COLOR = "#0000ee";

    private final List<? extends AbstractItemProperty<T>> properties;
    private final ItemsModel model;
    /**
     * Iteration works on a snapshot, so a listener added during a click dispatch does not disturb
     * the running loop.
     */
    private final List<HyperlinkActivationListener> hyperlinkListeners = new CopyOnWriteArrayList<>();
    private List<T> items = new ArrayList<>();
    private ItemRenderingCustomizer<T> customizer;

    public ItemsTable(String name, List<? extends AbstractItemProperty<T>> properties) {
        // The copy keeps later changes to the caller's list from changing the columns.
        this.properties = new ArrayList<>(properties);
        this.model = new ItemsModel();
        setName(name);
        setModel(model);
        setDefaultRenderer(Object.class, new ItemCellRenderer());
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int row = rowAtPoint(e.getPoint());
                int column = columnAtPoint(e.getPoint());
                // rowAtPoint and columnAtPoint give -1 outside the cells, so a click on empty
                // table area reports nothing.
                URI uri = row >= 0 && column >= 0 ? getUri(row, column) : null;
                if (uri != null) {
                    for (HyperlinkActivationListener listener : hyperlinkListeners) {
                        listener.hyperlinkActivated(uri, e.getPoint());
                    }
                }
            }
        });
    }

    /**
     * Shows the items in the given order, replacing the earlier ones.
     */
    public void fill(List<T> items) {
        // After copying the list, the model tells the table that every row may have changed, so
        // the rows are read again.
        this.items = new ArrayList<>(items);
        model.fireTableDataChanged();
    }

    public void setTableObjectRenderingCustomizer(ItemRenderingCustomizer<T> customizer) {
        this.customizer = customizer;
        repaint();
    }

    public void addHyperlinkActivationListener(HyperlinkActivationListener listener) {
        hyperlinkListeners.add(listener);
    }

    /**
     * Makes rows high enough for a 16 pixel icon plus the given extra space.
     */
    public void setRowHeightToFitIcon(int extraSpace) {
        // Never lowers the height: with a height of 16 and extra space 4, rows become 20 pixels;
        // with a height of 24 they stay at 24.
        setRowHeight(Math.max(getRowHeight(), ICON_SIZE + extraSpace));
    }

    private URI getUri(int row, int column) {
        // Takes view indices; JTable.getValueAt converts them to the model, while the customizer
        // gets the view row and column.
        return customizer == null ? null : customizer.getObjectUri(getValueAt(row, column), row, column);
    }

    private final class ItemsModel extends AbstractTableModel {

        private static final long serialVersionUID = 8215338616151848658L;

        @Override
        public int getRowCount() {
            return items.size();
        }

        @Override
        public int getColumnCount() {
            return properties.size();
        }

        @Override
        public String getColumnName(int column) {
            return properties.get(column).getName();
        }

        @Override
        public Object getValueAt(int row, int column) {
            return properties.get(column).getValue(items.get(row));
        }
    }

    private final class ItemCellRenderer extends DefaultTableCellRenderer {

        private static final long serialVersionUID = 3286512458736516097L;

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                       boolean hasFocus, int row, int column) {
            // Sets the colours and the border for selection and focus; the text and icon it sets
            // are replaced below.
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // Converts the view indices before indexing the lists, because the indices differ once
            // rows are sorted or columns are moved.
            T item = items.get(convertRowIndexToModel(row));
            String text = properties.get(convertColumnIndexToModel(column)).getVisualValueRepresentation(item);
            if (getUri(row, column) != null) {
                // The color goes into the HTML: setForeground would become the renderer's color
                // for all later cells.
                String link = "<u>" + escapeHtml(text) + "</u>";
                // Selected cells keep the selection foreground, and others get the link colour;
                // the text is escaped because the label renders it as HTML.
                setText("<html>" + (isSelected ? link : "<font color=\"" + LINK_COLOR + "\">" + link + "</font>") + "</html>");
            } else {
                setText(text);
            }
            // Icons are looked up from the raw cell value, not from the shown text.
            setIcon(customizer == null ? null : getIcons(value, isSelected));
            return this;
        }

        private Icon getIcons(Object value, boolean selected) {
            int count = customizer.getObjectIconCount(value);
            if (count == 0) {
                return null;
            }
            List<Icon> icons = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                icons.add(customizer.getObjectIcon(value, i, selected));
            }
            // A single icon is used as it is; several icons are combined side by side.
            return icons.size() == 1 ? icons.get(0) : new RowOfIcons(icons);
        }
    }

    private static String escapeHtml(String text) {
        // The ampersand is escaped first, so the entities added next are not escaped again.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static final class RowOfIcons implements Icon {

        private final List<Icon> icons;

        RowOfIcons(List<Icon> icons) {
            this.icons = icons;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            int height = getIconHeight();
            for (Icon icon : icons) {
                // Centres each icon vertically on the tallest one: a 12 pixel icon next to a 16
                // pixel one is drawn 2 pixels lower.
                icon.paintIcon(c, g, x, y + (height - icon.getIconHeight()) / 2);
                x += icon.getIconWidth() + ICON_GAP;
            }
        }

        @Override
        public int getIconWidth() {
            // Starts at minus one gap so that n icons add n - 1 gaps: two 16 pixel icons give 16 +
            // 2 + 16 = 34.
            int width = -ICON_GAP;
            for (Icon icon : icons) {
                width += icon.getIconWidth() + ICON_GAP;
            }
            return width;
        }

        @Override
        public int getIconHeight() {
            int height = 0;
            for (Icon icon : icons) {
                height = Math.max(height, icon.getIconHeight());
            }
            return height;
        }
    }
}
