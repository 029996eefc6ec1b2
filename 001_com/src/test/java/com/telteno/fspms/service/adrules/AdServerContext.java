/*
 * Builds a Spring context holding the server's AD rule and domain tree beans over a private
 * in-memory H2 database. start registers this configuration and any extra classes and then
 * refreshes; the caller owns the returned context and must close it, which also closes the
 * connection pool. The server's own initializer creates and fills the database through a single
 * connection before the Hikari pool opens on the same URL. Transaction management is ordered one
 * step before the lowest precedence, and the beans are imported as classes just as the server uses
 * them.
 */
package com.telteno.fspms.service.adrules;

import com.telteno.common.db.init.DbType;
import com.telteno.common.db.init.SingleConnectionDataSource;
import com.telteno.common.security.keys.ManagementKeysGeneratorImpl;
import com.telteno.common.util.time.SystemTime;
import com.telteno.common.util.time.TimeSource;
import com.telteno.commons.java.spring.transaction.RollbackTransactionsOnAnyException;
import com.telteno.fspms.api.domain.DomainTree;
import com.telteno.fspms.api.keys.ManagementKeys;
import com.telteno.fspms.config.CommonDbConfig;
import com.telteno.fspms.db.H2FspmsDbInitializer;
import com.telteno.fspms.domain.DomainTreeImpl;
import com.telteno.fspms.domain.DomainTreeRepository;
import com.telteno.fspms.keys.ManagementKeysImpl;
import com.telteno.fspms.monitoring.eventlog.PmsEventLogRepository;
import com.telteno.fspms.monitoring.feature.FeatureStatusHolderStorage;
import com.telteno.fspms.monitoring.feature.FeatureStatusRepository;
import com.telteno.fspms.monitoring.feature.FeatureStatusServiceImpl;
import com.telteno.fspms.oid.OidRepository;
import com.telteno.fspms.service.db.SequenceRepository;
import com.telteno.fspms.service.storage.FileBasedSecureStorage;
import com.zaxxer.hikari.HikariDataSource;

import java.io.IOException;
import java.nio.file.Files;
import java.time.Clock;
import java.util.UUID;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Import;
import org.springframework.core.Ordered;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * The server's AD rules and domain tree beans as the server wires them, over a new in-memory H2 database
 * made by the server's own initializer.
 */
@Configuration
@EnableAspectJAutoProxy
@EnableTransactionManagement(order = Ordered.LOWEST_PRECEDENCE - 1)
@RollbackTransactionsOnAnyException
@Import({CommonDbConfig.class, SequenceRepository.class, OidRepository.class, DomainTreeRepository.class,
        DomainTreeImpl.class, ManagementKeysImpl.class, PmsEventLogRepository.class, FeatureStatusRepository.class,
        FeatureStatusHolderStorage.class, FeatureStatusServiceImpl.class, UnmanagedHostsStorageImpl.class,
        LdapDirectoryServiceImpl.class, NotificationRuleProcessor.class, SynchronizationRuleProcessor.class,
        AdRulesImpl.class, AdRulesRunnerImpl.class})
public class AdServerContext {

    public static AnnotationConfigApplicationContext start(Class<?>... more) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.register(AdServerContext.class);
        // Spring's register rejects an empty array, so extra classes are registered only when some
        // were given.
        if (more.length > 0) {
            context.register(more);
        }
        // Refresh must follow every register call; beans are created here, including the database
        // and its initialization.
        context.refresh();
        return context;
    }

    @Bean
    public DbType dbType() {
        return DbType.H2;
    }

    @Bean(destroyMethod = "close")
    public HikariDataSource dataSource() {
        // A random name gives each context its own database. DB_CLOSE_DELAY=-1 keeps the in-memory
        // database alive after the init connection closes; without it the schema would be lost
        // before the pool connects.
        String url = "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1";
        try (SingleConnectionDataSource initDs = SingleConnectionDataSource.Builder.singleConnectionDataSource()
                .url(url).driverClassName("org.h2.Driver").build()) {
            // The initializer gets the system clock and a key generator; the second argument is
            // passed as null.
            H2FspmsDbInitializer initializer = new H2FspmsDbInitializer(SystemTime.systemTime(), null,
                    new ManagementKeysGeneratorImpl());
            initializer.setDataSource(initDs);
            // Builds the schema and initial data only if the database needs it; try-with-resources
            // closes the single connection afterwards.
            initializer.initializeDbIfNeeded();
        }
        // The pool opens on the same URL after initialization, so it sees the initialized schema.
        HikariDataSource ds = new HikariDataSource();
        ds.setJdbcUrl(url);
        return ds;
    }

    @Bean
    public TimeSource timeSource() {
        return SystemTime.systemTime();
    }

    @Bean
    public Clock clock() {
        return Clock.systemUTC();
    }

    @Bean
    public FileBasedSecureStorage secureStorage(ManagementKeys managementKeys, DomainTree domainTree) throws IOException {
        // Each context gets a new temporary directory for secure storage; this method does not
        // delete it.
        return new FileBasedSecureStorage(managementKeys, domainTree, Files.createTempDirectory("secure-storage").toFile());
    }
}
