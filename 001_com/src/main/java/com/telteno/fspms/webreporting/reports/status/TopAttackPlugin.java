/*
 * For the OID named by the "info" parameter, finds the ten most common status values under a
 * domain. It returns those values as chart labels, with their row counts as the chart values. The
 * OID drives the query and also picks the title key. The table methods all throw, so this plugin
 * provides a chart only.
 */
package com.telteno.fspms.webreporting.reports.status;

import com.telteno.common.lang.AssertUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.ResourceUtils;
import com.telteno.fspms.webreporting.reports.AbstractChartTablePlugin;
import com.telteno.fspms.webreporting.reports.TableData;

import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.avalon.framework.parameters.Parameters;

public class TopAttackPlugin extends AbstractChartTablePlugin {
    public static final String NAME = "topattack";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String[][] getChartLabelsAndValues(long domainId, Parameters params) {
        // Binds the domain node path, used as a LIKE prefix, and the OID's dictionary id. Rows
        // come back ordered by count, largest first.
        final List<Map<String,Object>> values = dbOperations.queryForList(
                "SELECT COUNT(*) as count, status.value as status_value FROM status " +
                "JOIN domain_tree ON domain_tree.id = status.domain_id " +
                "WHERE node_path LIKE CONCAT (?, '%') AND oid_id=? " +
                "GROUP BY status_value " +
                "ORDER BY count DESC LIMIT 10",
                getNodePath(domainId), getParameterOidId(params));

        // The arrays are sized to the returned rows, so fewer than ten distinct values give
        // shorter arrays.
        String[][] labelsAndValues = new String[2][values.size()];
        for (int i = 0; i < values.size(); i++) {
            Map<String, Object> row = values.get(i);
            labelsAndValues[0][i] = row.get("status_value").toString();
            labelsAndValues[1][i] = row.get("count").toString();
        }
        return labelsAndValues;
    }

    private String getParameterOid(Parameters params) {
        String oid = params.getParameter("info", "");
        // A missing or blank "info" fails this check, so both the chart and the title need the
        // parameter.
        AssertUtils.checkParam(!StringUtils.isBlank(oid));
        return oid;
    }

    private Integer getParameterOidId(Parameters params) {
        Integer oidId = getOidDictionary().getKey(getParameterOid(params));
        if (oidId == null) {
            // With -1 the query matches no status rows in practice, so an unknown OID gives an
            // empty chart rather than an error.
            oidId = -1; // OID is not in the dictionary
        }
        return oidId;
    }

    @Override
    public String getTitle(Parameters params, String mode, Locale locale) {
        // The key is "title-" followed by the raw OID text, and a missing resource is allowed.
        return ResourceUtils.getOptionalResourceString("title-" + getParameterOid(params), locale);
    }

    @Override
    public int getTableColumnCount(Parameters params) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String[] getTableColumnHeaderNames(Parameters params) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getTableColumnType(Parameters params, int col) {
        throw new UnsupportedOperationException();
    }

    @Override
    public TableData getTableColumnValues(long domainId, Parameters params) throws SQLException {
        throw new UnsupportedOperationException();
    }
}
