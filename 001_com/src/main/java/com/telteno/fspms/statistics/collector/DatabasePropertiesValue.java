/*
 * Reports database facts for statistics as a JSON object: the database type name in every case,
 * and for MySQL also the server version variables read by query and the JDBC driver name and
 * version read from connection metadata.
 */
package com.telteno.fspms.statistics.collector;

import com.telteno.common.db.init.DbType;
import com.telteno.common.json.util.JsonUtils;
import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.fspms.db.DbOperations;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowCallbackHandler;

public class DatabasePropertiesValue implements ItemValue {

    private static final Logger logger = LoggerFactory.getLogger(ClassExtensionsKt.thisClass());
    private final DbType dbType;
    private final DbOperations dbOperations;
    private final DataSource dataSource;

    public DatabasePropertiesValue(DbType dbType, DbOperations dbOperations, DataSource dataSource) {
        this.dbType = dbType;
        this.dbOperations = dbOperations;
        this.dataSource = dataSource;
    }

    @Override
    public String getValue() {
        // LinkedHashMap keeps insertion order, so the JSON lists type first, then the version
        // variables, then the driver fields.
        Map<String, String> valuesMap = new LinkedHashMap<String, String>() {{
            put("type", dbType.getName());
        }};

        if (dbType.equals(DbType.MYSQL)) {
            // Version info is queried through DbOperations, while driver details come from a
            // direct connection of the data source.
            setMySqlDbVersionInfo(valuesMap);
            setMySqlJdbcDriverInfo(valuesMap);
        }

        return JsonUtils.toJson(valuesMap);
    }

    private void setMySqlJdbcDriverInfo(Map<String, String> valuesMap) {
        try (Connection connection = dataSource.getConnection()) {
            DatabaseMetaData databaseMetaData = connection.getMetaData();
            valuesMap.put("jdbcDriver.name", databaseMetaData.getDriverName());
            valuesMap.put("jdbcDriver.version", databaseMetaData.getDriverVersion());
        } catch (SQLException e) {
            logger.error("Cannot get MySQL JDBC driver info", e);
        }
    }

    private void setMySqlDbVersionInfo(Map<String, String> valuesMap) {
        // Each result row becomes one entry: column 1, the variable name such as version, is the
        // key and column 2 its value. The cast selects the per-row callback form of query.
        dbOperations.query(
                "SHOW VARIABLES WHERE Variable_Name IN('version', 'version_comment')",
                (RowCallbackHandler) rs -> valuesMap.put(rs.getString(1), rs.getString(2)));
    }
}
