package com.telteno.fspm.policy.file;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects the values and table rows of a policy file by OID. A later value or table with the same
 * OID replaces the earlier one.
 */
public class PolicyValuesCollector implements PolicyFileBuilder {

    private final Map<String, String> oidToValueMap = new HashMap<>();
    private final Map<String, List<String[]>> oidToTableMap = new HashMap<>();
    private List<String[]> currentTable;

    @Override
    public void addValue(String oid, String value) {
        oidToValueMap.put(oid, value);
    }

    @Override
    public void startTable(String oid) {
        currentTable = new ArrayList<>();
        oidToTableMap.put(oid, currentTable);
    }

    @Override
    public void addRow(String[] values) {
        if (currentTable == null) {
            throw new IllegalStateException("Table row outside of a table");
        }
        currentTable.add(values);
    }

    @Override
    public void endTable() {
        currentTable = null;
    }

    public Map<String, String> getOidToValueMap() {
        return oidToValueMap;
    }

    public Map<String, List<String[]>> getOidToTableMap() {
        return oidToTableMap;
    }
}
