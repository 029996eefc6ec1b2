/*
 * Lists each update installation that succeeded, with or without a pending restart, for the hosts
 * whose domain tree path starts with the given domain's path, as seven text cells per row. One
 * query joins the installation log to the update and host rows. It left-joins the three host name
 * status values, so hosts without them still appear. The rows are then sorted in memory by the
 * comparator that the request parameters choose and wrapped as table data.
 */
package com.telteno.fspms.webreporting.reports.updater;

import com.telteno.common.util.ResourceUtils;
import com.telteno.fspms.webreporting.reports.AbstractTablePlugin;
import com.telteno.fspms.webreporting.reports.ArrayTableData;
import com.telteno.fspms.webreporting.reports.FindHostLink;
import com.telteno.fspms.webreporting.reports.TableData;
import com.telteno.psp.service.su.InstallationResult;

import java.util.List;
import java.util.Locale;

import org.apache.avalon.framework.parameters.Parameters;

/**
 * Software updates installed on the hosts under a domain, from the installation logs the hosts
 * report, one row per host and update: installation time, host, update, product, severity,
 * whether a restart is pending and a link to the host.
 */
public class InstalledUpdatesPlugin extends AbstractTablePlugin {

    public static final String NAME = "installedupdates";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public TableData getTableColumnValues(final long domainId, final Parameters params) {
        // The bind values follow the order of the '?' marks in the SQL. The three host name OID
        // ids for HOST_NAME_JOINS come first, since those joins precede WHERE, then the node path
        // prefix, then the two installation result ids.
        List<String[]> data = dbOperations.query(
                "SELECT log.installation_time, log.installation_result, " + UpdateRows.HOST_AND_UPDATE_COLUMNS
                        + "FROM software_update_installation_log log "
                        + "JOIN software_updates su ON su.id = log.software_update_id "
                        + "JOIN domain_tree ON domain_tree.id = log.computer_id "
                        + UpdateRows.HOST_NAME_JOINS
                        + "WHERE node_path LIKE CONCAT (?, '%') AND log.installation_result IN (?, ?)",
                (rs, i) -> new String[]{
                        formatDate(rs.getLong("installation_time")),
                        getHostName(rs),
                        UpdateRows.updateLabel(rs),
                        rs.getString("product_name"),
                        UpdateRows.severity(rs),
                        restartPending(rs.getInt("installation_result")),
                        FindHostLink.getLink(rs.getLong("domain_tree_id"), params)},
                getOidDictionary().getKey(UpdateRows.HOST_NAME_OIDS[0]),
                getOidDictionary().getKey(UpdateRows.HOST_NAME_OIDS[1]),
                getOidDictionary().getKey(UpdateRows.HOST_NAME_OIDS[2]),
                getNodePath(domainId),
                InstallationResult.INSTALLATION_SUCCESSFUL.getId(),
                InstallationResult.INSTALLATION_SUCCESSFUL_PENDING_REBOOT.getId());

        data.sort(getRowComparator(params));
        return new ArrayTableData(data.toArray(new String[0][]));
    }

    private String restartPending(int installationResult) {
        // Only the reboot-pending result counts as pending. The resource key is
        // restart-pending-true or restart-pending-false, with Yes or No when the key is missing.
        boolean pending = installationResult == InstallationResult.INSTALLATION_SUCCESSFUL_PENDING_REBOOT.getId();
        return ResourceUtils.getResourceStringOrDefault(getClass(), "restart-pending-" + pending, pending ? "Yes" : "No");
    }

    @Override
    public String getTitle(Parameters params, String mode, Locale locale) {
        return ResourceUtils.getResourceString("title", locale);
    }

    @Override
    public int getTableColumnCount(Parameters params) {
        // Has to equal the length of the row arrays built in getTableColumnValues; columns 0 and 6
        // get their own types in getTableColumnType.
        return 7;
    }

    @Override
    public String[] getTableColumnHeaderNames(Parameters params) {
        return getColumnNamesAsSortingLinks(params);
    }

    @Override
    public String getTableColumnHeaderType(Parameters params, int col) {
        return "link";
    }

    @Override
    public String getTableColumnType(Parameters params, int col) {
        switch (col) {
        case 0:
            return "date";
        case 6:
            return "find-host-link";
        default:
            return "text";
        }
    }
}
