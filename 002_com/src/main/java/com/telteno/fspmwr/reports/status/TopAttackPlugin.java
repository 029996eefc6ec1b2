/*
 * Charts the ten most frequent status values recorded under a domain for an OID given in the
 * "info" request parameter. The OID is checked and mapped to a dictionary id, the query groups and
 * ranks the values by count, and the rows are copied into a two-row label/count array. The same
 * OID also selects the title resource, and the table methods throw UnsupportedOperationException.
 */
package com.telteno.fspmwr.reports.status;

import com.telteno.common.lang.AssertUtils;
import com.telteno.common.lang.IntegerUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.ResourceUtils;
import com.telteno.fspmwr.reports.AbstractChartTablePlugin;
import com.telteno.fspmwr.reports.TableData;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.avalon.framework.parameters.Parameters;

/**
 * Top attacks plugin.
 */
public class TopAttackPlugin extends AbstractChartTablePlugin {

	public static final String NAME = "topattack";


	public String getName() {
		return NAME;
	}

	public String[][] getChartLabelsAndValues(Long domainId, Parameters params) throws SQLException {
		// The ORDER BY count DESC and LIMIT 10 in the query decide the order and size; the loop
		// keeps that order, with the value in row 0 and the count in row 1.
		final List<Map<String,Object>> values = dbOperations.queryForList("SELECT COUNT(*) as count, status.value as status_value FROM status" +
				" JOIN domain_tree ON domain_tree.id = status.domain_id" +
				" WHERE node_path LIKE CONCAT (?, '%') AND oid_id=?" +
				" GROUP BY status_value ORDER BY count DESC" +
				" LIMIT 10", new Object[] {getNodePath(domainId), getParameterOidId(params)});
		String[][] labelsAndValues = new String[2][values.size()];
		for (int i=0;i<values.size();i++) {
			Map<String,Object> row = values.get(i);
			labelsAndValues[0][i] = row.get("status_value").toString();
			labelsAndValues[1][i] = row.get("count").toString();
		}

		return labelsAndValues;
	}

	/**
	 * Defaults to an empty string when "info" is absent, so a missing OID and an empty one both
	 * fail the AssertUtils.checkParam condition.
	 */
	private String getParameterOid(Parameters params) {
		String oid = params.getParameter("info", "");
		AssertUtils.checkParam(!StringUtils.isNullOrEmpty(oid));
		return oid;
	}

	private Integer getParameterOidId(Parameters params) {
		// An OID with no dictionary id becomes -1 instead of null, so the query is still bound
		// with an integer.
		Integer oidId = getOidDictionary().mapOidToId(getParameterOid(params));
		if (oidId == null) {
			return IntegerUtils.asInteger(-1);
		} else {
			return oidId;
		}
	}

	public String getTitle(Parameters params, String mode) {
		// Each OID has its own title key, formed as "title-" plus the OID, and a missing info
		// parameter fails the same check here as in the chart.
		return ResourceUtils.getOptionalResourceString("title-"+getParameterOid(params));
	}

	public int getTableColumnCount(Parameters params) {
		throw new UnsupportedOperationException();
	}

	public String[] getTableColumnHeaderNames(Parameters params) {
		throw new UnsupportedOperationException();
	}

	public String getTableColumnType(Parameters params, int col) {
		throw new UnsupportedOperationException();
	}

	public TableData getTableColumnValues(Long domainId, Parameters params) throws SQLException {
		throw new UnsupportedOperationException();
	}		

}
