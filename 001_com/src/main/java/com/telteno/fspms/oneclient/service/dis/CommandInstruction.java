/*
 * Turns a completed remote action into a table row keyed by OID, with one enum constant per
 * instruction that carries a string id exposed through getId. The default map writes the command
 * id and getStatus under a shared OID. Some constants override map to write the task status
 * instead, or a four-cell row under a separate OID, and UNINSTALL reuses the INSTALL_PM_PACKAGE
 * mapping. Rows accumulate, so repeated calls for the same OID append rather than replace.
 */
package com.telteno.fspms.oneclient.service.dis;

import com.telteno.common.lang.Entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public enum CommandInstruction implements Entity<String> {
    SEND_FULL_STATUS("SEND_FULL_STATUS"),
    SCAN_ANTIVIRUS_DB_UPDATES("SCAN_ANTIVIRUS_DB_UPDATES"),
    SCAN_NOW("SCAN_NOW"),
    SCAN_MISSING_SOFTWARE_UPDATES("SCAN_MISSING_SOFTWARE_UPDATES"),
    SCAN_ONLY_MISSING_SOFTWARE_UPDATES("SCAN_ONLY_MISSING_SOFTWARE_UPDATES"),
    INSTALL_ALL_MISSING_SOFTWARE_UPDATES("INSTALL_ALL_MISSING_SOFTWARE_UPDATES"),
    COLLECT_FSDIAG("collect_fsdiag") {
        @Override
        public void map(DoneAction doneAction, Map<String, List<String[]>> oidToTableMap) {
            // Same OID and layout as the default mapping, but the second cell comes from
            // getTaskStatus rather than getStatus.
            addTableRecord(oidToTableMap, "1.3.6.1.4.1.2213.11.3.100.20",
                    String.valueOf(doneAction.getCommandId()),
                    doneAction.getTaskStatus());
        }
    },
    INSTALL_PM_PACKAGE("install_pm_package") {
        @Override
        public void map(DoneAction doneAction, Map<String, List<String[]>> oidToTableMap) {
            // The comparison ignores case, so "SUCCESS" yields 2, while a null or any other task
            // status yields 3.
            boolean success = StringUtils.equalsIgnoreCase( "success", doneAction.getTaskStatus());
            // 2 = successful, 3 = failed
            int operationStatus = success ? 2 : 3;
            String status = doneAction.getTaskStatus();
            // The missing-resources cell is always this fixed empty-bracket text.
            String missingResources = "[]";
            // Cells in order: command id, 2 or 3, the raw task status, then "[]".
            addTableRecord(oidToTableMap, "1.3.6.1.4.1.2213.11.3.20.1.2", String.valueOf(doneAction.getCommandId()), String.valueOf(operationStatus), status, missingResources);
        }
    },
    QUARANTINE_ACTION("quarantine_action"),
    UNINSTALL("uninstall") {
        @Override
        public void map(DoneAction doneAction, Map<String, List<String[]>> oidToTableMap) {
            // Delegating keeps uninstall results in the same table with the same four-cell layout.
            INSTALL_PM_PACKAGE.map(doneAction, oidToTableMap);
        }
    },
    ISOLATE_HOST("ISOLATE_FROM_NETWORK"),
    UNISOLATE_HOST("RELEASE_FROM_NETWORK_ISOLATION"),
    START_ESS_STORAGE_SCANNING("start_ess_storage_scanning"),
    STOP_ESS_STORAGE_SCANNING("stop_ess_storage_scanning"),
    RESET_STATISTICS("reset_antivirus_statistics");

    private final String id;

    /**
     * Creates the row list for an OID on first use, then appends the varargs array itself as one
     * row, so earlier rows under that OID are kept.
     */
    private static void addTableRecord(Map<String, List<String[]>> oidToTableMap, String oid, String... values) {
        oidToTableMap.computeIfAbsent(oid, k -> new ArrayList<>()).add(values);
    }

    CommandInstruction(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * The fallback for constants without an override, writing a two-cell row of command id and
     * status.
     */
    public void map(DoneAction doneAction, Map<String, List<String[]>> oidToTableMap) {
        addTableRecord(oidToTableMap, "1.3.6.1.4.1.2213.11.3.100.20", String.valueOf(doneAction.getCommandId()), doneAction.getStatus());
    }
}
