/*
 * Contributes H2-only web beans and registers none of them unless H2Condition matches. When
 * IntegrationTestsCondition also matches, it builds an IntegrationTestServiceImpl from application
 * services, reactive streams and the connection pool's JDBC URL. That bean is then handed to an
 * HTTP invoker exporter registered under a remoting path. H2ConsoleCondition decides,
 * independently of the test condition, whether a database console bound to the data source is
 * added. The exporter receives the service bean as a parameter, so Spring creates the service
 * first.
 */
package com.telteno.fspms.servletconfig;

import com.telteno.common.db.init.DbType;
import com.telteno.common.util.time.TimeSource;
import com.telteno.commons.java.spring.remoting.httpinvoker.StreamHttpInvokerServiceExporter;
import com.telteno.fspms.api.domain.DomainTree;
import com.telteno.fspms.api.su.SoftwareUpdateService;
import com.telteno.fspms.api.su.SoftwareUpdatesDbUpdateService;
import com.telteno.fspms.api.test.IntegrationTestService;
import com.telteno.fspms.api.users.UserService;
import com.telteno.fspms.config.H2Condition;
import com.telteno.fspms.config.IntegrationTestsCondition;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.domain.LastConnectionTimeUpdate;
import com.telteno.fspms.service.adrules.UnmanagedHostsStorage;
import com.telteno.fspms.service.policy.PolicyExportService;
import com.telteno.fspms.service.search.index.SolrIndexService;
import com.telteno.fspms.service.status.StatusUpdateService;
import com.telteno.fspms.test.IntegrationTestServiceImpl;
import com.telteno.fspms.utils.reactive.Reactor;
import com.zaxxer.hikari.HikariDataSource;

import javax.sql.DataSource;

import org.h2.server.web.FspmsDatabaseConsole;
import org.h2.server.web.H2ConsoleCondition;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.core.session.SessionRegistry;

@Configuration
@Conditional(H2Condition.class)
public class H2SpecificServletConfig {

    /**
     * The bean name is a URL path rather than an identifier. It carries the same test condition as
     * the service it exports, so the exporter and the service are registered together.
     */
    @Bean(name = "/fspms/remoting/IntegrationTestService")
    @Conditional(IntegrationTestsCondition.class)
    public StreamHttpInvokerServiceExporter integrationTestServiceExporter(IntegrationTestService integrationTestService) {
        StreamHttpInvokerServiceExporter exporter = new StreamHttpInvokerServiceExporter();
        exporter.setService(integrationTestService);
        // Setting the service interface means remote callers reach only IntegrationTestService
        // methods, not other public methods of the implementation.
        exporter.setServiceInterface(IntegrationTestService.class);
        return exporter;
    }

    /**
     * Spring tells the four Reactor parameters apart by their type arguments. The pool is declared
     * as HikariDataSource because getJdbcUrl is called on it, and only that URL string is passed
     * on. SoftwareUpdateService contributes only its update dictionary.
     */
    @Bean
    @Conditional(IntegrationTestsCondition.class)
    public IntegrationTestService integrationTestService(HikariDataSource dbConnectionPool,
                                                         DbOperations dbOperations,
                                                         UserService userService,
                                                         DomainTree domainTree,
                                                         SessionRegistry sessionRegistry,
                                                         TimeSource timeSource,
                                                         SoftwareUpdatesDbUpdateService softwareUpdatesDbUpdateService,
                                                         SoftwareUpdateService softwareUpdateService,
                                                         UnmanagedHostsStorage unmanagedHostsStorage,
                                                         DbType dbType,
                                                         ApplicationEventPublisher applicationEventPublisher,
                                                         Reactor<PolicyExportService.PolicyExportRequest> policyExportReactor,
                                                         Reactor<PolicyExportService.PolicyExportedEvent> policyExportedEventReactor,
                                                         Reactor<StatusUpdateService.HostStatus> hostStatusReactor,
                                                         Reactor<LastConnectionTimeUpdate> lastConnectionTimeReactor,
                                                         SolrIndexService solrIndexService) {

        // Arguments must follow the IntegrationTestServiceImpl constructor order; the shared
        // DbOperations bean is passed straight through.
        return new IntegrationTestServiceImpl(
                dbConnectionPool.getJdbcUrl(),
                dbOperations,
                userService,
                domainTree,
                sessionRegistry,
                timeSource,
                softwareUpdatesDbUpdateService,
                softwareUpdateService.getSoftwareUpdateDictionary(),
                unmanagedHostsStorage,
                dbType,
                applicationEventPublisher,
                policyExportReactor,
                policyExportedEventReactor,
                hostStatusReactor,
                lastConnectionTimeReactor,
                solrIndexService);
    }

    /**
     * Bean named as a wildcard path under /h2console. It needs both H2Condition on the class and
     * H2ConsoleCondition here, and does not depend on the integration-test condition. The pool is
     * taken as a plain DataSource, unlike the test service above.
     */
    @Bean(name = "/h2console/**")
    @Conditional(H2ConsoleCondition.class)
    public FspmsDatabaseConsole fspmsDatabaseConsole(DataSource dbConnectionPool) {
        return new FspmsDatabaseConsole(dbConnectionPool);
    }

}
