/*
 * Wraps one named ItemValue as an entry that yields at most one item.
 */
package com.telteno.fspms.statistics.collector;

import com.telteno.commons.java.upstream.Item;

import java.util.Collection;
import java.util.Collections;

public class SimpleItemEntry implements ItemEntry {

    private final String name;
    private final ItemValue itemValue;

    private SimpleItemEntry(String name, ItemValue itemValue) {
        this.name = name;
        this.itemValue = itemValue;
    }

    /**
     * The constructor is private, so this factory is the only way to build an entry.
     */
    public static SimpleItemEntry entry(String name, ItemValue itemValue) {
        return new SimpleItemEntry(name, itemValue);
    }

    @Override
    public Collection<Item> getItems() {
        String value = itemValue.getValue();
        // A null value produces no item at all rather than an item holding null.
        if (value == null) {
            return Collections.emptyList();
        }
        return Collections.singletonList(new Item(name, value));
    }
}
