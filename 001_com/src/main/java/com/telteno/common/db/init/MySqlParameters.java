package com.telteno.common.db.init;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Server settings read once through the init connection, and the connection parameters the server
 * expects in its JDBC URLs. Scripts and some statements carry several SQL statements at once, so
 * every URL allows multi-statement queries.
 */
public final class MySqlParameters {

    private static final String MULTI_QUERIES_PARAMETER = "allowMultiQueries=true";
    /**
     * Pooled connections are retired this long before the server would drop them as idle.
     */
    private static final long CONNECTION_AGE_MARGIN_MILLIS = 30_000L;
    /**
     * HikariCP does not accept a shorter maximum lifetime.
     */
    private static final long MIN_CONNECTION_AGE_MILLIS = 30_000L;

    private final long waitTimeoutSeconds;

    /**
     * Reads the global wait_timeout of the server.
     */
    public MySqlParameters(final DataSource dataSource) {
        // This is read once. Later changes to the global setting are not seen.
        final Long waitTimeout = new JdbcTemplate(dataSource).queryForObject("SELECT @@global.wait_timeout", Long.class);
        // A NULL result counts as 0, which leaves the maximum age at its 30-second floor.
        this.waitTimeoutSeconds = waitTimeout != null ? waitTimeout : 0L;
    }

    /**
     * Parameters of the connection used to create or upgrade the schema.
     */
    public static String parametrizeInitDbUrl(final String dbUrl) {
        return appendParameter(dbUrl, MULTI_QUERIES_PARAMETER);
    }

    /**
     * Parameters of the pooled connections.
     */
    public String parametrizeDbUrl(final String dbUrl) {
        return appendParameter(dbUrl, MULTI_QUERIES_PARAMETER);
    }

    /**
     * The server's idle timeout less a safety margin, so the pool replaces a connection before the
     * server closes it; at least 30 seconds.
     */
    public long getMaxConnectionAgeInMillis() {
        // With wait_timeout 28800 this gives 28,800,000 − 30,000 = 28,770,000 ms. With
        // wait_timeout 40 it gives 10,000, which is raised to 30,000.
        return Math.max(MIN_CONNECTION_AGE_MILLIS, waitTimeoutSeconds * 1000L - CONNECTION_AGE_MARGIN_MILLIS);
    }

    private static String appendParameter(final String dbUrl, final String parameter) {
        // The name keeps its '=', so "allowMultiQueries=" matches only that parameter and not a
        // longer name that begins with it. The comparison ignores case.
        final String name = parameter.substring(0, parameter.indexOf('=') + 1);
        final int queryStart = dbUrl.indexOf('?');
        // The URL has no query part yet, so one is started.
        if (queryStart < 0) {
            return dbUrl + '?' + parameter;
        }
        // A value already given in the URL, e.g. through the additional parameters, is kept.
        for (final String existing : dbUrl.substring(queryStart + 1).split("&")) {
            if (existing.regionMatches(true, 0, name, 0, name.length())) {
                return dbUrl;
            }
        }
        return dbUrl + '&' + parameter;
    }
}
