package com.telteno.common.awt.table.item;

/**
 * One column of an {@link ItemsTable}: reads a value from an item and gives the text shown for it.
 */
public abstract class AbstractItemProperty<T> {

    private final String name;
    private final String id;

    /**
     * @param name column header
     * @param id column identifier
     */
    protected AbstractItemProperty(String name, String id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    /**
     * The value of the table cell for the item.
     */
    public abstract Object getValue(T item);

    /**
     * The text shown in the cell; by default the value's string form, "" for null.
     */
    public String getVisualValueRepresentation(T item) {
        Object value = getValue(item);
        return value == null ? "" : value.toString();
    }
}
