package com.telteno.commons.java.spring.context;

/**
 * Matches when the boolean system property is "true" (case-insensitive); an unset property gives
 * the default value, which is false unless another is given.
 */
public class BooleanSystemPropertyCondition extends BooleanCondition {

    private final String propertyName;
    private final boolean defaultValue;

    public BooleanSystemPropertyCondition(String propertyName) {
        this(propertyName, false);
    }

    public BooleanSystemPropertyCondition(String propertyName, boolean defaultValue) {
        this.propertyName = propertyName;
        this.defaultValue = defaultValue;
    }

    @Override
    public boolean matches() {
        // Read on each evaluation, so the property must be set before the configuration class is
        // processed.
        String value = System.getProperty(propertyName);
        // Only "true" in any case matches: "yes" or "1" gives false, and so does a set but empty
        // property, even when the default is true.
        return value != null ? Boolean.parseBoolean(value) : defaultValue;
    }
}
