package NortaZo.TelteNo.policy.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One row of a policy table: a value per column and optional row properties.
 */
public class Row implements Serializable {
    private static final long serialVersionUID = -4431268620651924913L;

    private final List<ExtendedVar> fields = new ArrayList<>();
    /**
     * Not final and may be null, as getProperties states.
     */
    private Map<String, Object> properties = new HashMap<>();

    public int size() {
        return fields.size();
    }

    public ExtendedVar fieldAt(int index) {
        // Throws IndexOutOfBoundsException outside 0..size()-1.
        return fields.get(index);
    }

    /**
     * May be null for rows stored without properties.
     */
    public Map<String, Object> getProperties() {
        return properties;
    }
}
