/*
 * Resets the database to its starting data and exposes its JDBC URL. The reset runs as the
 * internal user. It first turns referential integrity off, truncates every PUBLIC table except
 * mibs and oid_dictionary, and turns integrity back on. It then reruns populate-db.sql with this
 * class's version and a fixed "1-rdc" value. Finally it creates the test users and management keys
 * and restores the caller's authentication. The URL getter without connection settings cuts the
 * URL at its first semicolon.
 */
package com.telteno.fspms.db;

import com.telteno.common.lang.ClassUtils;
import com.telteno.common.util.ResourceUtils;
import com.telteno.commons.java.util.version.FscVersion;
import com.telteno.fspms.api.FspmsDb;
import com.telteno.fspms.api.keys.ManagementKeys;
import com.telteno.fspms.api.users.Users;

import java.util.List;

import javax.inject.Inject;

import org.springframework.jdbc.core.SingleColumnRowMapper;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public final class FspmsDbImpl implements FspmsDb {

    private final String databaseUrl;
    private final DbOperations dbOperations;
    private final ManagementKeys managementKeys;
    private final Users users;

    @Inject
    public FspmsDbImpl(String databaseUrl,
                       DbOperations dbOperations,
                       ManagementKeys managementKeys,
                       Users users) {
        this.databaseUrl = databaseUrl;
        this.dbOperations = dbOperations;
        this.managementKeys = managementKeys;
        this.users = users;
    }

    public void reset() {
        // Run as the internal user so that the reset operations are authorized
        Authentication oldAuthentication = SecurityContextHolder.getContext().getAuthentication();
        try {
            SecurityContextHolder.getContext().setAuthentication(
                    new UsernamePasswordAuthenticationToken("fspms", "", Users.INTERNAL_USER_ROLE));

            // Users and keys are created after the truncate and repopulate, so they are not wiped
            // by them.
            resetData();

            initData();

            users.initTestUsers();

            managementKeys.generateKeysIfNeeded();
        } finally {
            SecurityContextHolder.getContext().setAuthentication(oldAuthentication);
        }
    }

    private void resetData() {
        // Referential integrity is turned off so tables can be truncated in name order regardless
        // of foreign keys.
        dbOperations.update("SET REFERENTIAL_INTEGRITY FALSE");
        List<String> tableNames = queryTableNames();
        for (String tableName : tableNames) {
            if (!excludedFromTruncate(tableName)) {
                dbOperations.update("TRUNCATE TABLE " + tableName);
            }
        }
        dbOperations.update("SET REFERENTIAL_INTEGRITY TRUE");
    }

    private List<String> queryTableNames() {
        // The schema is compared exactly with upper-case 'PUBLIC'.
        return dbOperations.query(
                "SELECT table_name FROM information_schema.tables WHERE table_schema = 'PUBLIC' ORDER BY table_name",
                new SingleColumnRowMapper<String>(String.class));
    }

    private boolean excludedFromTruncate(String tableName) {
        // The comparison ignores case, and these two tables keep their contents across a reset.
        return tableName.equalsIgnoreCase("mibs") || tableName.equalsIgnoreCase("oid_dictionary");
    }

    private void initData() {
        String version = FscVersion.versionOf(ClassUtils.thisClass()).toString();
        dbOperations.update(
                ResourceUtils.getResourceAsAsciiString("populate-db.sql"),
                dbOperations.asArrayArgument(version, "1-rdc"));
    }

    public String getUrl() {
        return databaseUrl;
    }

    public String getUrlWithoutConnectionSettings() {
        // For example, "jdbc:db:test;MODE=X" gives "jdbc:db:test", and a URL without a semicolon
        // is returned unchanged.
        int connectionSettingsStartIndex = databaseUrl.indexOf(';');
        return (connectionSettingsStartIndex != -1) ?
                databaseUrl.substring(0, connectionSettingsStartIndex) :
                databaseUrl;
    }
}
