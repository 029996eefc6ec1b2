/*
 * A source of statistics items; FspmCollector concatenates every entry's items in iteration order.
 */
package com.telteno.fspms.statistics.collector;

import com.telteno.commons.java.upstream.Item;

import java.util.Collection;

public interface ItemEntry {

    Collection<Item> getItems();
}
