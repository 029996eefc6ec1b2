package com.telteno.common.awt.table.item;

/**
 * Column whose cell value is the item itself; subclasses give its text by overriding
 * {@link #getVisualValueRepresentation}.
 */
public class ItemItselfItemProperty<T> extends AbstractItemProperty<T> {

    public ItemItselfItemProperty(String name, String id) {
        super(name, id);
    }

    @Override
    public Object getValue(T item) {
        return item;
    }
}
