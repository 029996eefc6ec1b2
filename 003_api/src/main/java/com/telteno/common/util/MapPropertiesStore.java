package com.telteno.common.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A PropertiesStore backed by a map, with optional defaults and an optional prefix for the names
 * in the map.
 */
public class MapPropertiesStore implements PropertiesStore {

    private final Map<String, String> map;
    private final PropertiesStore defaults;
    private final String prefix;

    /**
     * @param map      the map that holds the values; null for a new one
     * @param defaults where unset properties are looked up; may be null
     * @param prefix   prepended to the names in the map; may be null
     */
    public MapPropertiesStore(Map<String, String> map, PropertiesStore defaults, String prefix) {
        this.map = map != null ? map : new HashMap<>();
        this.defaults = defaults;
        this.prefix = prefix != null ? prefix : "";
    }

    @Override
    public synchronized String getProperty(String name) {
        String value = map.get(prefix + name);
        // Only a null value falls through to the defaults, and they are asked with the unprefixed
        // name, so the prefix applies to this map alone. An empty string stored here hides the
        // default.
        return value != null || defaults == null ? value : defaults.getProperty(name);
    }

    @Override
    public synchronized void setProperty(String name, String value) {
        // Storing null is never done, so every key in the map has a real value and removal is the
        // only way to unset.
        if (value != null) {
            map.put(prefix + name, value);
        } else {
            map.remove(prefix + name);
        }
    }
}
