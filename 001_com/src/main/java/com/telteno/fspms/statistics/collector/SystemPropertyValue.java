package com.telteno.fspms.statistics.collector;

/**
 * Reports a JVM system property, read at collection time; null (no value) when it is not set.
 */
public final class SystemPropertyValue implements ItemValue {

    private final String propertyName;

    public SystemPropertyValue(String propertyName) {
        this.propertyName = propertyName;
    }

    @Override
    public String getValue() {
        // Read on every call, so a later change of the property is reported.
        return System.getProperty(propertyName);
    }

}
