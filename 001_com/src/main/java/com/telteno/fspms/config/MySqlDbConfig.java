/*
 * Configures a MySQL database through the MariaDB driver when MySqlCondition matches. Every
 * connection setting is read from properties prefixed with the value of active.db, and after
 * injection the base URL is composed once into dbUrl. Building the pool checks the driver, opens
 * one init connection with the init credentials, then checks max_allowed_packet and runs the
 * initializer. It then reads MySqlParameters from that connection and creates the Hikari pool with
 * the production credentials. The public static helpers expose URL composition, init connection
 * creation and the server check for callers outside Spring.
 */
package com.telteno.fspms.config;

import static java.sql.Connection.TRANSACTION_READ_COMMITTED;

import com.telteno.common.db.JdbcUtils;
import com.telteno.common.db.init.DbType;
import com.telteno.common.db.init.MySqlParameters;
import com.telteno.common.db.init.SingleConnectionDataSource;
import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.common.security.keys.ManagementKeysGeneratorImpl;
import com.telteno.common.util.time.SystemTime;
import com.telteno.fspms.db.MySqlFspmsDbInitializer;
import com.google.common.annotations.VisibleForTesting;
import com.zaxxer.hikari.HikariDataSource;

import java.net.URI;
import java.net.URISyntaxException;

import javax.annotation.PostConstruct;
import javax.inject.Named;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.jdbc.core.JdbcOperations;
import org.springframework.jdbc.core.JdbcTemplate;

@Configuration
@Conditional(MySqlCondition.class)
@Named("mySqlDbConfig")
@Import(CommonDbConfig.class)
@ComponentScan(basePackages = "com.telteno.fspms.service.eventlog.init")
public class MySqlDbConfig {

    private static final Logger logger = LoggerFactory.getLogger(ClassExtensionsKt.thisClass());

    /**
     * 1048576 bytes is one MiB, so the minimum is 20971520 bytes and the recommended value is
     * 104857600 bytes.
     */
    private static final long MB = 1048576L;

    public static final long MAX_ALLOWED_PACKET_MIN_VALUE = MB * 20;
    public static final long MAX_ALLOWED_PACKET_RECOMMENDED_VALUE = MB * 100;

    private String dbUrl;

    /**
     * Nested placeholder: with active.db=prod, this reads prod.host.
     */
    @Value ("${${active.db}.host}")
    private String host;

    /**
     * Falls back to 3306 when the port property is absent.
     */
    @Value ("${${active.db}.port:3306}")
    private int port;

    @Value ("${${active.db}.schema}")
    private String schema;

    /**
     * Defaults to null, in which case the URI has no query part.
     */
    @Value ("${${active.db}.parameters:#{null}}")
    private String additionalDbParameters;

    @Value ("${${active.db}.user}")
    private String prodUser;

    @Value ("${${active.db}.password}")
    private String prodPass;

    /**
     * Init credentials are used only for the temporary connection that checks and initializes the
     * schema; the pool uses the production user.
     */
    @Value ("${${active.db}.init.user}")
    private String initUser;

    @Value ("${${active.db}.init.password}")
    private String initPass;

    /**
     * Reads a JVM system property rather than a Spring property, and the Elvis operator falls back
     * to 50 when it is absent.
     */
    @Value ("#{systemProperties ['maxSynchronousPackageRetrievalRequests'] ?: 50}")
    private int maxSynchronousPackageRetrievalRequests;

    public static String composeDbUrl(String host, int port, String schema, String additionalDbParameters) {
        try {
            return "jdbc:" + new URI("mysql", null, host, port, "/" + schema, additionalDbParameters, null).toString();
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    public static SingleConnectionDataSource createInitDataSource(String dbUrl,
                                                                  String user,
                                                                  String password) {
        // The base URL is extended by MySqlParameters for init use. Read-committed isolation
        // matches the isolation level set on the pool.
        return SingleConnectionDataSource.Builder.singleConnectionDataSource()
                .url(MySqlParameters.parametrizeInitDbUrl(dbUrl))
                .username(user)
                .password(password)
                .driverClassName("org.mariadb.jdbc.Driver")
                .validateAndReconnect()
                .transactionIsolation(TRANSACTION_READ_COMMITTED)
                .build();
    }

    @PostConstruct
    private void composeDbUrl() {
        // Overloads the static composeDbUrl and stores the result for the init connection and the
        // pool.
        dbUrl = composeDbUrl(host, port, schema, additionalDbParameters);
    }

    @Bean (destroyMethod = "close")
    public HikariDataSource dbConnectionPool() {
        // Initialization must finish first, because the returned MySqlParameters supplies both the
        // pool's URL parameters and its maximum connection lifetime.
        MySqlParameters mySqlParameters = initDbIfNeeded();
        final HikariDataSource ds = new HikariDataSource();
        ds.setDriverClassName("org.mariadb.jdbc.Driver");
        ds.setJdbcUrl(mySqlParameters.parametrizeDbUrl(dbUrl));
        ds.setUsername(prodUser);
        ds.setPassword(prodPass);
        ds.setMinimumIdle(4);
        // 40 connections for normal needs plus one per synchronous package retrieval request
        ds.setMaximumPoolSize(40 + maxSynchronousPackageRetrievalRequests);
        ds.setMaxLifetime(mySqlParameters.getMaxConnectionAgeInMillis());
        // idle connections are never retired
        ds.setIdleTimeout(0);
        ds.setRegisterMbeans(true);
        // Hikari takes the isolation level as a string, here built from the JDBC constant.
        ds.setTransactionIsolation(Integer.toString(TRANSACTION_READ_COMMITTED));
        return ds;
    }

    private MySqlParameters initDbIfNeeded() {
        // Checked before any connection is opened, so a missing driver is logged with its cause
        // and surfaces as ServerMisconfigurationException.
        checkDriverIsAvailable();
        try (SingleConnectionDataSource initDs = createInitDataSource()) {
            // The server check runs before schema initialization. If it throws, try-with-resources
            // still closes the init connection.
            checkMySqlServerConfiguration(initDs);
            MySqlFspmsDbInitializer dbInitializer = dbInitializer();
            dbInitializer.setDataSource(initDs);
            dbInitializer.initializeDbIfNeeded();
            // MySqlParameters is built while the init connection is still open, before the try
            // block closes it.
            return new MySqlParameters(initDs);
        }
    }

    private void checkDriverIsAvailable() {
        try {
            Class.forName("org.mariadb.jdbc.Driver");
        } catch (ClassNotFoundException ex) {
            logger.error("MySQL driver is not available", ex);
            throw new ServerMisconfigurationException();
        }
    }

    public static void checkMySqlServerConfiguration(DataSource dataSource) {
        JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
        checkDatabaseConfigParamInMegaBytes(jdbcTemplate, "max_allowed_packet", MAX_ALLOWED_PACKET_MIN_VALUE, MAX_ALLOWED_PACKET_RECOMMENDED_VALUE);
    }

    @VisibleForTesting
    static void checkDatabaseConfigParamInMegaBytes(JdbcOperations jdbcOperations, String paramName, long minValue, long recommendedValue) {
        // Example: a global value of 16777216 is below 20971520, so the error logs "actual value:
        // 16M" and startup fails. The MB figures use integer division, which truncates them.
        long paramValue = JdbcUtils.queryForLong(jdbcOperations, "SELECT @@global." + paramName);
        if (paramValue < minValue) {
            logger.error("Wrong value of global MySQL server parameter '{}'. Minimum value: {}M, actual value: {}M, recommended value: {}M", paramName, minValue / MB, paramValue / MB, recommendedValue / MB);
            throw new ServerMisconfigurationException();
        }
    }

    public SingleConnectionDataSource createInitDataSource() {
        return createInitDataSource(dbUrl, initUser, initPass);
    }

    @Bean
    public DbType dbType() {
        return DbType.MYSQL;
    }

    @Bean
    public MySqlFspmsDbInitializer dbInitializer() {
        return new MySqlFspmsDbInitializer(SystemTime.systemTime(), System.getProperty("defaultCustomer"),
                new ManagementKeysGeneratorImpl());
    }
}
