package com.telteno.fspms.api.domain;

import java.util.Collection;
import java.util.List;

/**
 * &quot;Typed&quot; domain property (like &quot;Platform&quot; or
 * &quot;Status&quot;). Might or might not be writable.
 */
public interface DomainProperty {

    /**
     * Key of the property, separate from the display name returned by getName.
     */
    String getId();

    /**
     * Property name, to be displayed to user as axis label.
     */
    String getName();

    /**
     * A collection, so one property may relate to several OIDs.
     */
    Collection<String> getOids();

    /**
     * Returns very raw value, to be displayed to user with as little postprocessing as possible.
     * 
     * @return <code>null</code> if value is unavailable
     */
    Object getValue(Domain domain);

    /**
     * Sets the value of this property for the specified domain.
     *
     * @return true if value was successfully set (or newValue equals to current value), false otherwise
     */
    boolean setValue(Domain domain, Object newValue);

    /**
     * Returns string representation of this property, to be displayed to user.
     */
    String getVisualRepresentation(Domain domain);

    /**
     * Returns zero, one or more String-repesentations of this property (to be displayed to user).
     * <p>
     * <tt>null</tt>-values denoted by empty list.
     * <p>
     * Numeric values are also represented as a string.
     */
    List<String> getValueAsStringList(Domain domain);
}
