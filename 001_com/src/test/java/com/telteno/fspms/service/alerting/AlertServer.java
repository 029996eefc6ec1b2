/*
 * Starts the alert part of the server once per JVM and serves it over HTTP for the alert tests.
 * get creates the instance lazily under a lock and hooks close to JVM shutdown, which stops HTTP,
 * closes the context and deletes the data directory in that order. The constructor makes a
 * temporary data directory, puts it first among the property sources as dataPath, refreshes the
 * Wiring context, and only then binds a Reactor Netty server on a free port to the context's
 * WebFlux handler. The helpers add domains and hosts as the system user, read stored alerts in a
 * transaction and switch global syslog forwarding off.
 */
package com.telteno.fspms.service.alerting;

import com.telteno.common.webapp.CommonBeansConfig;
import com.telteno.commons.java.spring.transaction.RollbackTransactionsOnAnyException;
import com.telteno.fspms.alert.AlertSourceResolverImpl;
import com.telteno.fspms.alert.HostAlertMessageFactoryImpl;
import com.telteno.fspms.alert.server.ServerAlertMessageFactoryImpl;
import com.telteno.fspms.alert.server.ServerHealthMonitor;
import com.telteno.fspms.api.alerts.SyslogForwardingConfig;
import com.telteno.fspms.api.domain.CompositeDomain;
import com.telteno.fspms.api.domain.Domain;
import com.telteno.fspms.api.domain.DomainTree;
import com.telteno.fspms.api.domain.Host;
import com.telteno.fspms.api.domain.operation.AddDomains;
import com.telteno.fspms.api.hostmessage.ScanningReport;
import com.telteno.fspms.api.hostmessage.alerts.Alert;
import com.telteno.fspms.api.keys.ManagementKeys;
import com.telteno.fspms.api.syslog.SyslogAlertService;
import com.telteno.fspms.auth.AuthUtils;
import com.telteno.fspms.config.FspmsDbConfig;
import com.telteno.fspms.config.H2DbConfig;
import com.telteno.fspms.config.MailConfig;
import com.telteno.fspms.config.MibSource;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.domain.DomainTreeImpl;
import com.telteno.fspms.domain.DomainTreeRepository;
import com.telteno.fspms.hostinterface.AlertController;
import com.telteno.fspms.hostinterface.HostInterfaceExceptionHandler;
import com.telteno.fspms.keys.ManagementKeysImpl;
import com.telteno.fspms.monitoring.eventlog.PmsEventLogRepository;
import com.telteno.fspms.monitoring.feature.EmailFeatureStatusService;
import com.telteno.fspms.monitoring.feature.FeatureConfigurationsNotifier;
import com.telteno.fspms.monitoring.feature.FeatureStatusHolderStorage;
import com.telteno.fspms.monitoring.feature.FeatureStatusRepository;
import com.telteno.fspms.monitoring.feature.FeatureStatusServiceImpl;
import com.telteno.fspms.monitoring.feature.SyslogFeatureStatusService;
import com.telteno.fspms.oid.OidRepository;
import com.telteno.fspms.oneclient.service.CcrAuthenticationService;
import com.telteno.fspms.oneclient.web.host.DisController;
import com.telteno.fspms.reporting.service.shared.ReportChartService;
import com.telteno.fspms.service.alerting.journals.MasterHealthJournalConfig;
import com.telteno.fspms.service.alerting.sensors.NewHostsWaitingForImportSensor;
import com.telteno.fspms.service.db.PmsDataSource;
import com.telteno.fspms.service.db.SequenceRepository;
import com.telteno.fspms.service.domain.HostIdentityService;
import com.telteno.fspms.service.hostmessage.HostMessageServiceImpl;
import com.telteno.fspms.service.installation.ProductStatisticsImpl;
import com.telteno.fspms.service.mail.ConfiguredMailSenderFactory;
import com.telteno.fspms.service.mail.EmailAlertOutlet;
import com.telteno.fspms.service.mail.EmailAlertingConfigurator;
import com.telteno.fspms.service.mail.EmailTemplateConfig;
import com.telteno.fspms.service.mail.MailServerConfigurationServiceImpl;
import com.telteno.fspms.service.mail.TestEmailSenderImpl;
import com.telteno.fspms.service.mib.MibServiceImpl;
import com.telteno.fspms.service.status.StatusUpdateService;
import com.telteno.fspms.service.storage.FileBasedSecureStorage;
import com.telteno.fspms.service.syslog.SyslogAlertOutlet;
import com.telteno.fspms.service.syslog.SyslogConfigurator;
import com.telteno.fspms.service.syslog.SyslogSystemConfig;
import com.telteno.fspms.utils.reactive.CurrentEventLoop;
import com.telteno.fspms.utils.reactive.EnableExtendedWebFlux;
import com.telteno.fspms.utils.reactive.Reactor;
import com.telteno.fspms.utils.reactive.SingleThreadAsyncDbReactor;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.Clock;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.http.server.reactive.ReactorHttpHandlerAdapter;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.transaction.support.TransactionOperations;
import org.springframework.web.server.adapter.WebHttpHandlerBuilder;

import reactor.netty.DisposableServer;
import reactor.netty.http.HttpResources;
import reactor.netty.http.server.HttpServer;
import reactor.netty.resources.LoopResources;

/**
 * The alert part of the server, wired as the server's own configurations wire it: the H2 database
 * made by the server's initializer, the alert upload controllers behind a real HTTP listener on
 * 127.0.0.1, alert storage, syslog and e-mail forwarding, custom forwarding per domain, the mail
 * server configuration and the server health monitor. One instance serves all alert tests.
 */
final class AlertServer {

    /**
     * Set only by get and kept for the life of the JVM, so all test classes in it share one
     * server.
     */
    private static AlertServer instance;

    /**
     * Package-private so tests can reach beans and the server directly.
     */
    final AnnotationConfigApplicationContext context;
    final DisposableServer http;
    /**
     * Backs dataPath for the server's file storage; it is deleted on close.
     */
    final File dataDir;

    /**
     * Synchronized so concurrent first calls still build a single server.
     */
    static synchronized AlertServer get() {
        if (instance == null) {
            instance = new AlertServer();
            // There is no per-test teardown; cleanup runs only when the JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(instance::close));
        }
        return instance;
    }

    private AlertServer() {
        try {
            dataDir = Files.createTempDirectory("alert-server").toFile();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        context = new AnnotationConfigApplicationContext();
        // addFirst gives this source the highest priority, so dataPath resolves to the temporary
        // directory whatever else is configured.
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test",
                Map.of("dataPath", dataDir.getAbsolutePath())));
        context.register(Wiring.class);
        context.refresh();
        // Port 0 lets the system pick a free port, which url reads back through http.port().
        http = HttpServer.create().host("127.0.0.1").port(0)
                .handle(new ReactorHttpHandlerAdapter(WebHttpHandlerBuilder.applicationContext(context).build()))
                .bindNow();
    }

    private void close() {
        // HTTP stops first so no request reaches beans while the context closes; the files go
        // last, after the beans have released them.
        http.disposeNow();
        context.close();
        FileUtils.deleteQuietly(dataDir);
    }

    <T> T bean(Class<T> type) {
        // Looks up a bean by type from the shared context; it throws if the type is absent or
        // ambiguous.
        return context.getBean(type);
    }

    String url(String pathAndQuery) {
        return "http://127.0.0.1:" + http.port() + pathAndQuery;
    }

    /**
     * Adds an imported host (one with a parent domain) and returns its id.
     */
    long addHost(long parentId, String name, String identity) {
        // Goes through addDomain, so the host is added as the system user and its new id returned.
        return addDomain(parentId, Host.host().name(name).identity(identity).build());
    }

    /**
     * Adds a host that waits for import (one without a parent domain).
     */
    void addNewHost(String name, String identity) {
        Map<Long, List<Domain>> newHosts = new HashMap<>();
        // A HashMap is needed because Map.of rejects the null key that marks a host waiting for
        // import.
        newHosts.put(null, List.of(Host.host().name(name).identity(identity).build()));
        // DomainTree is called as the system user, as in every helper here; the returned ids are
        // not needed.
        AuthUtils.runAsSystemUser(() -> bean(DomainTree.class).add(new AddDomains(newHosts)));
    }

    long addSubdomain(long parentId, String name) {
        return addDomain(parentId, CompositeDomain.compositeDomain().name(name).build());
    }

    long rootDomainId() {
        // Read as the system user, like the other DomainTree calls.
        return AuthUtils.getAsSystemUser(() -> bean(DomainTree.class).getRootDomainId());
    }

    private long addDomain(long parentId, Domain domain) {
        Map<Long, long[]> ids = AuthUtils.getAsSystemUser(() -> bean(DomainTree.class)
                .add(new AddDomains(Map.of(parentId, List.of(domain)))));
        // The result maps the parent id to the new ids in order, so [0] is the single domain just
        // added.
        return ids.get(parentId)[0];
    }

    /**
     * Turns global syslog forwarding off. The address must stay valid: a configuration with a blank
     * address is ignored.
     */
    void disableSyslog() {
        // The first argument turns forwarding off; the address, UDP and RFC 3164 format only make
        // the configuration accepted.
        bean(SyslogAlertService.class).setConfig(new SyslogForwardingConfig(false, "127.0.0.1:514",
                SyslogForwardingConfig.Protocol.UDP, SyslogForwardingConfig.Format.RFC3164));
    }

    /**
     * The stored alerts of a domain, as rows of the alerts table.
     */
    List<Map<String, Object>> storedAlerts(long domainId) {
        // The query runs inside a transaction from DbOperations' own TransactionOperations,
        // ordered by id so alerts come back in insert order.
        return bean(DbOperations.class).getTransactionOperations().execute(status ->
                bean(DbOperations.class).queryForList("SELECT * FROM alerts WHERE domain_id = ? ORDER BY id", domainId));
    }

    @Configuration
    @EnableTransactionManagement
    @RollbackTransactionsOnAnyException
    @EnableExtendedWebFlux
    @Import({H2DbConfig.class, FspmsDbConfig.class, CommonBeansConfig.class, CurrentEventLoop.class, MailConfig.class,
            EmailTemplateConfig.class, MasterHealthJournalConfig.class,
            OidRepository.class, SequenceRepository.class, DomainTreeRepository.class, DomainTreeImpl.class,
            ManagementKeysImpl.class, ProductStatisticsImpl.class, AlertSourceResolverImpl.class,
            HostAlertMessageFactoryImpl.class, ServerAlertMessageFactoryImpl.class, HostIdentityService.class,
            CcrAuthenticationService.class, AlertController.class, HostInterfaceExceptionHandler.class,
            UnforwardedAlertsRepository.class, UnforwardedAlertsStorageImpl.class, UnforwardedAlertsSettings.class,
            CustomForwardingRepository.class, CustomForwardingConfigHolder.class, CustomForwardingServiceImpl.class,
            SyslogAlertOutlet.class, SyslogAlertForwarder.class, SyslogSystemConfig.class, SyslogConfigurator.class,
            EmailAlertOutlet.class, EmailAlertForwarder.class, EmailAlertingConfigurator.class,
            ConfiguredMailSenderFactory.class, MailServerConfigurationServiceImpl.class, TestEmailSenderImpl.class,
            PmsEventLogRepository.class, FeatureStatusRepository.class, FeatureStatusHolderStorage.class,
            FeatureStatusServiceImpl.class, SyslogFeatureStatusService.class, EmailFeatureStatusService.class,
            FeatureConfigurationsNotifier.class, ServerHealthMonitor.class, NewHostsWaitingForImportSensor.class})
    static class Wiring {

        // The beans below are made as CommonConfig and ServicesConfig make them.

        @Bean(destroyMethod = "")
        LoopResources loopResources() {
            // The empty destroyMethod turns off Spring's inferred destroy method, so closing the
            // context leaves the shared global HTTP resources running.
            return HttpResources.get();
        }

        @Bean
        MibServiceImpl mibService(DbOperations dbOperations, TransactionOperations txOperations, OidRepository oidRepository,
                                  ApplicationEventPublisher eventPublisher) {
            // The MIB service loads the PM MIBs, as the server does.
            return new MibServiceImpl(dbOperations, oidRepository, txOperations, MibSource.PM.getMibs(), eventPublisher);
        }

        @Bean
        Reactor<HostIdentityService.HostQuery> hostIdentityReactor(DbOperations dbOperations) {
            // Each reactor gets its own data source constant from PmsDataSource and runs its
            // database work on a single thread.
            return new SingleThreadAsyncDbReactor<>("host by identity query(ies)", dbOperations,
                    PmsDataSource.HOST_IDENTITY_REACTOR_DATA_SOURCE, 3, 2048);
        }

        @Bean
        Reactor<HostMessageServiceImpl.NewHostMessage<Alert>> alertReactor(DbOperations dbOperations) {
            return new SingleThreadAsyncDbReactor<>("alert(s)", dbOperations, PmsDataSource.ALERT_REACTOR_DATA_SOURCE, 3, 2048);
        }

        @Bean
        Reactor<HostMessageServiceImpl.NewHostMessages<Alert>> alertsReactor(DbOperations dbOperations) {
            return new SingleThreadAsyncDbReactor<>("alerts", dbOperations, PmsDataSource.ALERTS_REACTOR_DATA_SOURCE, 3, 2048);
        }

        @Bean
        Reactor<HostMessageServiceImpl.NewHostMessage<ScanningReport>> scanningReportReactor(DbOperations dbOperations) {
            return new SingleThreadAsyncDbReactor<>("scanning report(s)", dbOperations,
                    PmsDataSource.SCANNING_REPORT_REACTOR_DATA_SOURCE, 3, 32);
        }

        // Reports (search index) and status updates are not on the alert path; they are resolved
        // only if called.

        @Bean
        @Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
        HostMessageServiceImpl hostMessageService(DbOperations dbOperations, OidRepository oidRepository,
                                                  DomainTreeRepository domainTreeRepository,
                                                  Reactor<HostMessageServiceImpl.NewHostMessage<Alert>> alertReactor,
                                                  Reactor<HostMessageServiceImpl.NewHostMessages<Alert>> alertsReactor,
                                                  Reactor<HostMessageServiceImpl.NewHostMessage<ScanningReport>> scanningReportReactor,
                                                  SequenceRepository sequenceRepository, ApplicationEventPublisher eventPublisher,
                                                  @Lazy ReportChartService reportChartService) {
            // The reactors are injected by their generic types, which is how Spring tells the
            // three reactor beans apart.
            return new HostMessageServiceImpl(dbOperations, oidRepository, domainTreeRepository, alertReactor, alertsReactor,
                    scanningReportReactor, sequenceRepository, eventPublisher, reportChartService);
        }

        @Bean
        DisController disController(CcrAuthenticationService ccrAuthenticationService, @Lazy StatusUpdateService statusUpdateService,
                                    Clock clock, HostMessageServiceImpl hostMessageService, CurrentEventLoop currentEventLoop) {
            // The hostMessageService passed here is the class-based scoped proxy made for the bean
            // above.
            return new DisController(ccrAuthenticationService, statusUpdateService, clock, hostMessageService, currentEventLoop);
        }

        // The server's component takes its directory from the dataPath system property.
        @Bean
        FileBasedSecureStorage secureStorage(ManagementKeys managementKeys, DomainTree domainTree, Environment environment) {
            // dataPath is always set by the constructor's property source, so the storage lives in
            // the temporary data directory that close deletes.
            return new FileBasedSecureStorage(managementKeys, domainTree, new File(environment.getProperty("dataPath")));
        }
    }
}
