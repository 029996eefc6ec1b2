package com.telteno.common.status;

import java.util.List;
import java.util.Map;

/**
 * Status reported by a device: single values and tables (rows of column values) by oid. A full
 * status replaces everything stored before, a partial one only updates the values it carries.
 */
public class StatusData {

    private final Map<String, String> oidToValueMap;
    private final Map<String, List<String[]>> oidToTableMap;
    private final boolean fullStatus;

    public StatusData(Map<String, String> oidToValueMap, Map<String, List<String[]>> oidToTableMap) {
        // Without the flag, the status counts as full.
        this(oidToValueMap, oidToTableMap, true);
    }

    public StatusData(Map<String, String> oidToValueMap, Map<String, List<String[]>> oidToTableMap, boolean fullStatus) {
        // The maps are kept as given, not copied, so later changes by the creator are visible
        // here.
        this.oidToValueMap = oidToValueMap;
        this.oidToTableMap = oidToTableMap;
        this.fullStatus = fullStatus;
    }

    public Map<String, String> getOidToValueMap() {
        return oidToValueMap;
    }

    public Map<String, List<String[]>> getOidToTableMap() {
        return oidToTableMap;
    }

    public boolean isFullStatus() {
        return fullStatus;
    }

    @Override
    public String toString() {
        // Only oids are printed, never values or table rows.
        return "StatusData{values=" + oidToValueMap.keySet() + ", tables=" + oidToTableMap.keySet() + ", full=" + fullStatus + '}';
    }
}
