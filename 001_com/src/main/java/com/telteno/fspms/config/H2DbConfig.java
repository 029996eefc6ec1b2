/*
 * Configures the embedded H2 database used when H2Condition matches. Building the connection pool
 * first prepares the schema over its own single connection, then registers with H2 a file-path
 * handler built on the backup stream factory, and only then creates a Hikari pool. The init
 * connection and the pool both use composeJdbcUrl, so they open the same database file. The backup
 * stream factory is a single shared bean: the pool path hands it to H2, and DataSourceHolder
 * invalidates it when the context shuts down.
 */
package com.telteno.fspms.config;

import com.telteno.common.db.init.DbType;
import com.telteno.common.db.init.SingleConnectionDataSource;
import com.telteno.common.db.init.versioning.DbInitializer;
import com.telteno.common.security.keys.ManagementKeysGeneratorImpl;
import com.telteno.common.util.time.SystemTime;
import com.telteno.fspms.db.H2FspmsDbInitializer;
import com.telteno.fspms.service.dbbackup.InvalidatableFsFilePath;
import com.telteno.fspms.service.dbbackup.InvalidatableOutputStreamFactory;
import com.zaxxer.hikari.HikariDataSource;

import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;
import javax.sql.DataSource;

import org.h2.store.fs.FilePath;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Conditional(H2Condition.class)
@Import(CommonDbConfig.class)
@ComponentScan(basePackages = "com.telteno.fspms.service.eventlog.init")
public class H2DbConfig {

    /**
     * Root directory for the database files, which are placed in its h2db/fspms path.
     */
    @Value ("${dataPath}")
    private String dataPath;

    @Value ("${maxSynchronousPackageRetrievalRequests: 50}")
    private int maxSynchronousPackageRetrievalRequests;

    /**
     * Passed to H2 as CACHE_SIZE, in KB, with a default of 4096 when the property is absent.
     */
    @Value("${h2CacheSize: 4096}")
    private int h2CacheSize;

    @Bean (destroyMethod = "close")
    public HikariDataSource dbConnectionPool() {
        // Runs before the pool is built, so the pool's idle connections open a schema that has
        // already been initialized. The init connection is closed again before the pool opens its
        // own.
        initDbIfNeeded();
        // Inside a @Configuration class, calling backupStreamsFactory() returns the container's
        // singleton. This file-path handler and DataSourceHolder therefore share one factory
        // instance.
        FilePath.register(new InvalidatableFsFilePath(backupStreamsFactory()));
        final HikariDataSource ds = new HikariDataSource();
        ds.setDriverClassName("org.h2.Driver");
        ds.setJdbcUrl(composeJdbcUrl());
        // Keeps four connections open. Since the maximum is far above this, Hikari also applies
        // the idle timeout set below.
        ds.setMinimumIdle(4);
        // pool size is effectively unlimited
        ds.setMaximumPoolSize(Integer.MAX_VALUE);
        // connection does not expire
        ds.setConnectionTimeout(Long.MAX_VALUE);
        // With both lifetime and connection timeout at Long.MAX_VALUE, Hikari neither retires
        // connections by age nor gives up waiting for a free one.
        ds.setMaxLifetime(Long.MAX_VALUE);
        // Idle connections above the minimum of four are closed after 3,600,000 ms, which is one
        // hour.
        ds.setIdleTimeout(TimeUnit.HOURS.toMillis(1));
        // Publishes Hikari's own pool statistics as JMX MBeans.
        ds.setRegisterMbeans(true);
        return ds;
    }

    private String composeJdbcUrl() {
        // The URL is file-based. For example, a dataPath of /opt/d yields
        // jdbc:h2:/opt/d/h2db/fspms;FILE_LOCK=FS;... followed by the remaining settings.
        return "jdbc:h2:" + dataPath +
                "/h2db/fspms" +
                ";FILE_LOCK=FS" +

                // Lock timeout in milliseconds.
                ";LOCK_TIMEOUT=5000" +

                // The maximum time in milliseconds used to compact a database when closing.
                ";MAX_COMPACT_TIME=2000" +

                // Set to false to don't close the database when the JVM exits.
                ";DB_CLOSE_ON_EXIT=FALSE" +

                // Enable H2 logging to JMX
                ";JMX=TRUE" +

                // The trace level for file.
                ";TRACE_LEVEL_FILE=4" +

                // The cache size in KB.
                ";CACHE_SIZE=" + h2CacheSize +

                // The cache type.
                ";CACHE_TYPE=TQ";
    }

    private void initDbIfNeeded() {
        // Try-with-resources closes the single init connection even when initialization throws.
        try (SingleConnectionDataSource initDs = createInitDataSource()) {
            // Goes through the proxied bean method, so the container's DbInitializer is used and
            // its data source is replaced with the temporary connection.
            DbInitializer dbInitializer = dbInitializer();
            dbInitializer.setDataSource(initDs);
            dbInitializer.initializeDbIfNeeded();
        }
    }

    private SingleConnectionDataSource createInitDataSource() {
        return SingleConnectionDataSource.Builder.singleConnectionDataSource()
                .url(composeJdbcUrl())
                .driverClassName("org.h2.Driver")
                .build();
    }

    /**
     * Shared singleton. H2's registered file path writes through it, and DataSourceHolder
     * invalidates it on shutdown.
     */
    @Bean
    public InvalidatableOutputStreamFactory backupStreamsFactory() {
        return new InvalidatableOutputStreamFactory();
    }

    @Bean
    public DataSourceHolder dataSourceHolder(DataSource dataSource) {
        return new DataSourceHolder(dataSource, backupStreamsFactory());
    }

    @Bean
    public DbInitializer dbInitializer() {
        return new H2FspmsDbInitializer(SystemTime.systemTime(), System.getProperty("defaultCustomer"),
                new ManagementKeysGeneratorImpl());
    }

    /**
     * Pairs a data source with the backup stream factory so that closing the Spring context
     * invalidates the factory through destroy(). Its private constructor lets only the
     * dataSourceHolder bean method create it.
     */
    public static final class DataSourceHolder {
        private final DataSource dataSource;
        private final InvalidatableOutputStreamFactory factory;

        private DataSourceHolder(DataSource dataSource, InvalidatableOutputStreamFactory factory) {
            this.dataSource = dataSource;
            this.factory = factory;
        }

        @PreDestroy
        public void destroy() {
            factory.invalidate();
        }

        public DataSource getDataSource() {
            return dataSource;
        }
    }

    /**
     * Publishes H2 as the active database type so other beans can inject it.
     */
    @Bean
    public DbType dbType() {
        return DbType.H2;
    }
}
