package NortaZo.TelteNo.policy.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * A policy table value: its rows and whether the row set is fixed (final) for the clients.
 */
public class Table implements ExtendedVar {
    /**
     * The serialized form depends on this id, so changing it stops stored tables from being read
     * back.
     */
    private static final long serialVersionUID = -1958127331930418203L;

    private final List<Row> rows = new ArrayList<>();
    private boolean fixedSize;

    public int size() {
        return rows.size();
    }

    /**
     * The enumeration walks the list itself; it does not take a copy of the rows.
     */
    public Enumeration<Row> rows() {
        return Collections.enumeration(rows);
    }

    public boolean getFixedSize() {
        return fixedSize;
    }
}
