/*
 * Builds the JDBC transaction plumbing around the injected DataSource. One
 * DataSourceTransactionManager feeds two TransactionTemplates, the default one and a REQUIRES_NEW
 * one, and both go into the FspmsDbTemplate that serves as DbOperations. System configuration is
 * read through that same DbOperations. The static helper copies a Hikari pool's connection
 * settings into a separate single-connection data source, and FspmsDbConfig calls it once per
 * reactor.
 */
package com.telteno.fspms.config;

import com.telteno.common.db.init.DbType;
import com.telteno.common.db.init.SingleConnectionDataSource;
import com.telteno.common.sysconf.DbSystemConfig;
import com.telteno.common.sysconf.SystemConfig;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.db.FspmsDbTemplate;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;

import javax.sql.DataSource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.transaction.support.TransactionOperations;
import org.springframework.transaction.support.TransactionTemplate;

@Configuration
public class CommonDbConfig {

    @Bean
    public DbOperations dbOperations(DbType dbType, DataSource dataSource, PlatformTransactionManager transactionManager, TransactionOperations transactionOperations) {
        // PROPAGATION_REQUIRES_NEW suspends any caller transaction and runs the callback in a
        // fresh one that commits or rolls back on its own. The default template below instead
        // joins an existing transaction.
        TransactionOperations runInNewTx = new TransactionTemplate(transactionManager, new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRES_NEW));
        return new FspmsDbTemplate(dbType, dataSource, transactionOperations, runInNewTx);
    }

    @Bean
    public TransactionOperations transactionOperations(PlatformTransactionManager transactionManager) {
        return new TransactionTemplate(transactionManager);
    }

    /**
     * Both templates share this one manager, so they coordinate on the same DataSource and its
     * thread-bound connection.
     */
    @Bean
    public PlatformTransactionManager transactionManager(DataSource dataSource) {
        return new DataSourceTransactionManager(dataSource);
    }

    @Bean
    public SystemConfig systemConfig(DbOperations dbOperations) {
        return new DbSystemConfig(dbOperations);
    }

    /**
     * Copies the URL, credentials and driver from the pool rather than taking the pool itself. The
     * new data source points at the same database, uses READ_COMMITTED isolation and has
     * validateAndReconnect enabled on the builder.
     */
    public static SingleConnectionDataSource singleConnectionToSameDb(HikariDataSource dbConnectionPool) {
        return SingleConnectionDataSource.Builder.singleConnectionDataSource()
                .url(dbConnectionPool.getJdbcUrl())
                .username(dbConnectionPool.getUsername())
                .password(dbConnectionPool.getPassword())
                .driverClassName(dbConnectionPool.getDriverClassName())
                .validateAndReconnect()
                .transactionIsolation(Connection.TRANSACTION_READ_COMMITTED)
                .build();
    }
}
