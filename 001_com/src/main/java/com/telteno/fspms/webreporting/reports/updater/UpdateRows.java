package com.telteno.fspms.webreporting.reports.updater;

import com.telteno.common.util.ResourceUtils;
import com.telteno.psp.service.su.Severity;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Columns of software_updates as the update reports show them.
 */
final class UpdateRows {

    /**
     * Host name columns (see GeneratorPluginData.getHostName) and the software update columns,
     * for a query over domain_tree joined with software_updates su; the three parameters are the
     * WINS, DNS and IP name status OID ids.
     */
    static final String HOST_AND_UPDATE_COLUMNS = "domain_tree.name AS domain_name, wins.value AS wins_value, "
            + "dns.value AS dns_value, ip.value AS ip_value, host_identity, domain_tree.id AS domain_tree_id, "
            + "su.bulletin_id, su.update_name, su.patch_name, su.product_name, su.severity ";
    /**
     * LEFT JOINs keep hosts that lack some of these status values; their name columns are then
     * null. The placeholders are filled in the order WINS, DNS, IP.
     */
    static final String HOST_NAME_JOINS = "LEFT JOIN status wins ON domain_tree.id = wins.domain_id AND wins.oid_id = ? "
            + "LEFT JOIN status dns ON domain_tree.id = dns.domain_id AND dns.oid_id = ? "
            + "LEFT JOIN status ip ON domain_tree.id = ip.domain_id AND ip.oid_id = ? ";
    /**
     * Order must match the placeholders of HOST_NAME_JOINS: WINS, DNS, IP.
     */
    static final String[] HOST_NAME_OIDS = {
            "1.3.6.1.4.1.2213.11.2.90.6", "1.3.6.1.4.1.2213.11.2.90.7", "1.3.6.1.4.1.2213.11.2.90.8"};

    private UpdateRows() {
    }

    /**
     * The bulletin id, or the update or patch name for updates without one.
     */
    static String updateLabel(ResultSet rs) throws SQLException {
        // The final "" makes the label never null, even for an update with no bulletin id, update
        // name or patch name.
        return StringUtils.firstNonBlank(rs.getString("bulletin_id"), rs.getString("update_name"),
                rs.getString("patch_name"), "");
    }

    static String severity(ResultSet rs) throws SQLException {
        int id = rs.getInt("severity");
        // getInt returns 0 for SQL NULL, so wasNull tells a missing severity apart from id 0.
        if (rs.wasNull()) {
            return "";
        }
        String name = Severity.resolveSeverityById(id).name().toLowerCase(Locale.ROOT);
        // A constant named X gives the resource key severity-x and, when that key is missing, the
        // label "X" lower-cased with its first letter capitalized.
        return ResourceUtils.getResourceStringOrDefault(UpdateRows.class, "severity-" + name, StringUtils.capitalize(name));
    }
}
