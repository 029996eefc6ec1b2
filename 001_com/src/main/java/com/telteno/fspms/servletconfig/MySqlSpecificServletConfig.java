/*
 * Contributes MySQL-only web beans, all gated by MySqlCondition and registered only when
 * integration tests are enabled as well. It creates an IntegrationTestServiceImpl and exposes it
 * through an HTTP invoker exporter at a remoting path. Database work for that service goes through
 * a template built here on a separate data source from MySqlDbConfig, not through the shared
 * DbOperations bean. The pooled connection contributes only its JDBC URL.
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
import com.telteno.fspms.config.IntegrationTestsCondition;
import com.telteno.fspms.config.MySqlCondition;
import com.telteno.fspms.config.MySqlDbConfig;
import com.telteno.fspms.db.FspmsDbTemplate;
import com.telteno.fspms.domain.LastConnectionTimeUpdate;
import com.telteno.fspms.service.adrules.UnmanagedHostsStorage;
import com.telteno.fspms.service.policy.PolicyExportService;
import com.telteno.fspms.service.search.index.SolrIndexService;
import com.telteno.fspms.service.status.StatusUpdateService;
import com.telteno.fspms.test.IntegrationTestServiceImpl;
import com.telteno.fspms.utils.reactive.Reactor;
import com.zaxxer.hikari.HikariDataSource;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.core.session.SessionRegistry;

@Configuration
@Conditional(MySqlCondition.class)
public class MySqlSpecificServletConfig {

    /**
     * Named with the remoting URL path. Because it shares the integration-test condition with the
     * service bean, the exporter is registered only together with the service it wraps.
     */
    @Bean(name = "/fspms/remoting/IntegrationTestService")
    @Conditional(IntegrationTestsCondition.class)
    public StreamHttpInvokerServiceExporter integrationTestServiceExporter(IntegrationTestService integrationTestService) {
        StreamHttpInvokerServiceExporter exporter = new StreamHttpInvokerServiceExporter();
        exporter.setService(integrationTestService);
        // With the interface set, calls over HTTP are confined to IntegrationTestService methods.
        exporter.setServiceInterface(IntegrationTestService.class);
        return exporter;
    }

    /**
     * Takes MySqlDbConfig instead of DbOperations. The HikariDataSource type is needed for
     * getJdbcUrl, and each Reactor parameter is resolved by its generic type argument.
     */
    @Bean
    @Conditional(IntegrationTestsCondition.class)
    public IntegrationTestService integrationTestService(HikariDataSource dbConnectionPool,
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
                                                         SolrIndexService solrIndexService,
                                                         MySqlDbConfig mySqlDbConfig) {
        // The template sits over a data source from createInitDataSource, not over the injected
        // pool, and fills the second constructor argument. As a singleton bean method, this runs
        // once per context.
        FspmsDbTemplate dbTemplate = new FspmsDbTemplate(dbType, mySqlDbConfig.createInitDataSource());
        // Apart from that template, the arguments and their order match the H2 configuration's
        // constructor call. Software updates contribute only their dictionary.
        return new IntegrationTestServiceImpl(
                dbConnectionPool.getJdbcUrl(),
                dbTemplate,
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

}
