/*
 * Counts, per software update, the distinct hosts under the domain recorded as missing it, and
 * keeps the ten highest counts. The chart gets labels and counts as two parallel arrays. The table
 * view runs the same query and turns those arrays back into two-cell rows, so both views show the
 * same data.
 */
package com.telteno.fspms.webreporting.reports.updater;

import com.telteno.common.util.ResourceUtils;
import com.telteno.fspms.webreporting.reports.AbstractChartTablePlugin;
import com.telteno.fspms.webreporting.reports.ArrayTableData;
import com.telteno.fspms.webreporting.reports.TableData;

import java.util.List;
import java.util.Locale;

import org.apache.avalon.framework.parameters.Parameters;

/**
 * The ten software updates missing from most hosts under a domain, with the number of hosts
 * missing each, as a chart or a table.
 */
public class TopMissingUpdatesPlugin extends AbstractChartTablePlugin {

    public static final String NAME = "topmissingupdates";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String[][] getChartLabelsAndValues(long domainId, Parameters params) {
        // Grouping by su.id keeps two updates with the same label apart. COUNT(DISTINCT
        // computer_id) counts a host once per update even when it has more than one row for that
        // update.
        List<String[]> rows = dbOperations.query(
                "SELECT COUNT(DISTINCT msu.computer_id) AS host_count, su.bulletin_id, su.update_name, su.patch_name "
                        + "FROM missing_software_updates msu "
                        + "JOIN software_updates su ON su.id = msu.software_update_id "
                        + "JOIN domain_tree ON domain_tree.id = msu.computer_id "
                        + "WHERE node_path LIKE CONCAT (?, '%') "
                        + "GROUP BY su.id, su.bulletin_id, su.update_name, su.patch_name "
                        + "ORDER BY host_count DESC LIMIT 10",
                (rs, i) -> new String[]{UpdateRows.updateLabel(rs), Long.toString(rs.getLong("host_count"))},
                getNodePath(domainId));

        // Transposes the rows: row 0 holds the labels and row 1 the counts. For example, three
        // query rows give a 2 by 3 array; with no rows both arrays are empty.
        String[][] labelsAndValues = new String[2][rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            labelsAndValues[0][i] = rows.get(i)[0];
            labelsAndValues[1][i] = rows.get(i)[1];
        }
        return labelsAndValues;
    }

    @Override
    public String getTitle(Parameters params, String mode, Locale locale) {
        return ResourceUtils.getResourceString("title", locale);
    }

    @Override
    public int getTableColumnCount(Parameters params) {
        return 2;
    }

    @Override
    public String[] getTableColumnHeaderNames(Parameters params) {
        return getColumnNames(params);
    }

    /**
     * One row per chart label: the update and the number of hosts missing it.
     */
    @Override
    public TableData getTableColumnValues(long domainId, Parameters params) {
        String[][] labelsAndValues = getChartLabelsAndValues(domainId, params);
        // The row count comes from the label array, so an empty chart result gives an empty table.
        String[][] rows = new String[labelsAndValues[0].length][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new String[]{labelsAndValues[0][i], labelsAndValues[1][i]};
        }
        return new ArrayTableData(rows);
    }

    private String[] getColumnNames(Parameters params) {
        String[] names = new String[getTableColumnCount(params)];
        for (int i = 0; i < names.length; i++) {
            // Keys run table-column-0 and table-column-1, one per column counted by
            // getTableColumnCount.
            names[i] = ResourceUtils.getResourceString(getClass(), "table-column-" + i);
        }
        return names;
    }
}
