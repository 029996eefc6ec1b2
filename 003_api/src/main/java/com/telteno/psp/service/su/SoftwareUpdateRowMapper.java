/*
 * Turns one JDBC row into an immutable SoftwareUpdate, converting the stored numeric category and
 * severity back to their enums.
 */
package com.telteno.psp.service.su;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * Maps a software_updates row by column label: id, digest, bulletin_id, product_name, sp_name,
 * patch_name, category, severity, vendor_name, update_name, description_url, cve_id, kb.
 */
public class SoftwareUpdateRowMapper implements RowMapper<SoftwareUpdate> {
    @Override
    public SoftwareUpdate mapRow(ResultSet rs, int rowNum) throws SQLException {
        // getObject keeps SQL NULL as null, whereas getInt would give 0 and wrongly resolve to
        // SECURITY_UPDATE; the cast to Number accepts whichever numeric type the driver returns.
        Number category = (Number) rs.getObject("category");
        // Same reason as category: a NULL read as 0 would become CRITICAL.
        Number severity = (Number) rs.getObject("severity");
        // An id outside the enums makes resolveCategoryById or resolveSeverityById throw
        // IllegalArgumentException, failing the whole query; a blank digest column makes the
        // constructor compute one from the bulletin, product, service pack and patch names.
        return new SoftwareUpdate(
                rs.getInt("id"),
                rs.getString("digest"),
                rs.getString("bulletin_id"),
                rs.getString("product_name"),
                rs.getString("sp_name"),
                rs.getString("patch_name"),
                category != null ? Category.resolveCategoryById(category.intValue()) : null,
                severity != null ? Severity.resolveSeverityById(severity.intValue()) : null,
                rs.getString("vendor_name"),
                rs.getString("update_name"),
                rs.getString("description_url"),
                rs.getString("cve_id"),
                rs.getString("kb"));
    }
}
