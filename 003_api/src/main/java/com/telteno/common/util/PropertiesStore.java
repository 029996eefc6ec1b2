package com.telteno.common.util;

/**
 * A place to remember string properties, e.g. the last directory chosen in a file dialog.
 */
public interface PropertiesStore {

    /**
     * The value, or null when the property is not set.
     */
    String getProperty(String name);

    /**
     * Sets the value; null removes the property.
     */
    void setProperty(String name, String value);
}
