/*
 * Spring configuration that assembles the service layer. It pulls in further configuration
 * classes, scans the listed packages for components, and declares the remaining services with
 * explicit wiring. Most beans are SingleThreadAsyncDbReactor instances. Each one gets its own
 * PmsDataSource constant and the shared RETRIES count, and the batched ones also share the single
 * batchTimer scheduler. Status updaters come from StatusUpdaterFactory, either as prototypes with
 * a null callback or on demand through a provider lambda. Report exporters are looked up by bean
 * name through a generated ReportsExporterFactory.
 */
package com.telteno.fspms.config;

import com.telteno.backweb.client.BackwebClient;
import com.telteno.common.db.init.DbType;
import com.telteno.common.db.tree.TreeRepository;
import com.telteno.common.guts2.Guts2Config;
import com.telteno.common.guts2.download.Guts2UpdatesSource;
import com.telteno.common.http.UserAgent;
import com.telteno.common.http.client.ApacheHttpClientFactory;
import com.telteno.common.http.client.InstrumentedPoolingHttpClientConnectionManager;
import com.telteno.common.status.StatusUpdater;
import com.telteno.common.sysconf.SystemConfig;
import com.telteno.common.util.time.TimeSource;
import com.telteno.fspms.FspmsInstanceInfoImpl;
import com.telteno.fspms.api.FspmsInstanceInfo;
import com.telteno.fspms.api.dbupdate.DbUpdateService;
import com.telteno.fspms.api.domain.DomainTree;
import com.telteno.fspms.api.domain.rule.ImportRules;
import com.telteno.fspms.api.hostmessage.HostMessageService;
import com.telteno.fspms.api.hostmessage.ScanningReport;
import com.telteno.fspms.api.hostmessage.alerts.Alert;
import com.telteno.fspms.api.installation.ProductStatistics;
import com.telteno.fspms.api.mib.MibService;
import com.telteno.fspms.api.mib.Mibs;
import com.telteno.fspms.api.monitoring.eventlog.PmsEventLogService;
import com.telteno.fspms.api.policy.Policies;
import com.telteno.fspms.api.policy.PolicyExportCustomization;
import com.telteno.fspms.api.serial.SerialNumberService;
import com.telteno.fspms.api.su.SoftwareUpdateService;
import com.telteno.fspms.clientnotifications.OnlineHostsImpl;
import com.telteno.fspms.clientnotifications.OnlineHostsRegistry;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.domain.LastConnectionTimeUpdate;
import com.telteno.fspms.domain.OsRepository;
import com.telteno.fspms.domain.rule.ImportRulesImpl;
import com.telteno.fspms.monitoring.TrafficTags;
import com.telteno.fspms.monitoring.eventlog.PmsEventListeners;
import com.telteno.fspms.monitoring.eventlog.PmsEventLogUnmanagedHosts;
import com.telteno.fspms.monitoring.storage.InMemoryTimeSeriesStorage;
import com.telteno.fspms.oid.OidRepository;
import com.telteno.fspms.oneclient.service.CosmosSchemaService;
import com.telteno.fspms.oneclient.service.OneClientServicesConfiguration;
import com.telteno.fspms.reporting.service.schedule.ChromePdfReportExporter;
import com.telteno.fspms.security.SecurityValidator;
import com.telteno.fspms.service.app.ApplicationServiceImpl;
import com.telteno.fspms.service.cosmos.CosmosSchemaGenerator;
import com.telteno.fspms.service.counter.CounterIncrement;
import com.telteno.fspms.service.db.PmsDataSource;
import com.telteno.fspms.service.db.SequenceRepository;
import com.telteno.fspms.service.dbupdate.BackwebDbUpdateFetcher;
import com.telteno.fspms.service.dbupdate.VirusDefinitionsRequestsAspect;
import com.telteno.fspms.service.domain.HostIdentityService;
import com.telteno.fspms.service.hostmessage.HostMessageServiceImpl;
import com.telteno.fspms.service.installation.InstallationPackageConfigRepository;
import com.telteno.fspms.service.installation.InstallationPackagesImpl;
import com.telteno.fspms.service.installation.InstallationReportServiceImpl;
import com.telteno.fspms.service.installation.PolicyBasedInstallationsImpl;
import com.telteno.fspms.service.mib.MibServiceImpl;
import com.telteno.fspms.service.policy.PoliciesImpl;
import com.telteno.fspms.service.policy.PolicyExportService;
import com.telteno.fspms.service.reporting.CocoonReportsExporter;
import com.telteno.fspms.service.reporting.LegacyScheduledReportsConfigurationService;
import com.telteno.fspms.service.reporting.PhantomJsPdfReportsExporter;
import com.telteno.fspms.service.reporting.ReportsExporterFactory;
import com.telteno.fspms.service.status.StatusUpdateService;
import com.telteno.fspms.service.swup.update.SwupResourceQuery;
import com.telteno.fspms.service.swup.update.SwupUpdateCacheRepository;
import com.telteno.fspms.status.NullChangedStatusCallback;
import com.telteno.fspms.status.StatusUpdaterFactory;
import com.telteno.fspms.status.StatusUpdaterProvider;
import com.telteno.fspms.users.UserRepository;
import com.telteno.fspms.users.UserServiceImpl;
import com.telteno.fspms.users.UserSessionExpiredEventListener;
import com.telteno.fspms.users.conf.UserPreferenceRepository;
import com.telteno.fspms.users.conf.UserPreferencesServiceImpl;
import com.telteno.fspms.utils.TimeUpdate;
import com.telteno.fspms.utils.reactive.Reactor;
import com.telteno.fspms.utils.reactive.SingleThreadAsyncDbReactor;
import com.telteno.fspms.webreporting.WebReportingAccessor;

import io.micrometer.core.instrument.Metrics;

import java.io.File;
import java.net.URI;
import java.time.Clock;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.ServiceLocatorFactoryBean;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.jdbc.core.JdbcOperations;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.transaction.support.TransactionOperations;

import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

/**
 * Beans from the imported configurations join this context. The scan's exclude patterns wrap each
 * package name in \Q...\E so its dots match literally, and the trailing .+ needs at least one more
 * character. Classes under service.cosmos.settings and service.dbbackup are therefore skipped,
 * even though their parent package com.telteno.fspms.service is scanned.
 */
@Import(
        {
                MasterXmlDbUpdateConfig.class,
                RegistrationConfig.class,
                UpstreamStatisticsConfig.class,
                OneClientServicesConfiguration.class,
                KarmaServicesConfig.class,
                RdrServicesConfig.class,
            Guts2Config.class})
@ComponentScan(
        basePackages = {
                "com.telteno.fspms.monitoring",
                "com.telteno.fspms.alert",
                "com.telteno.fspms.domain",
                "com.telteno.fspms.https",
                "com.telteno.fspms.installation",
                "com.telteno.fspms.keys",
                "com.telteno.fspms.operations",
                "com.telteno.fspms.security",
                "com.telteno.fspms.service",
                "com.telteno.fspms.reporting.service.shared",
                "com.telteno.fspms.status",
                "com.telteno.fspms.users.conf"},
        excludeFilters = {
                @ComponentScan.Filter(
                        type = FilterType.REGEX,
                        pattern = "\\Qcom.telteno.fspms.service.cosmos.settings.\\E.+"),
                @ComponentScan.Filter(
                        type = FilterType.REGEX,
                        pattern = "\\Qcom.telteno.fspms.service.dbbackup.\\E.+")})
@Configuration
public class ServicesConfig {

    // Every SingleThreadAsyncDbReactor built in this class receives this same value as its fourth
    // constructor argument.
    private static final int RETRIES = 3;
    // Set by property statusBatchTimespan and 200 when absent. It is used only by
    // hostStatusReactor, in the argument slot where the other batched reactors pass a millisecond
    // value such as TimeUnit.SECONDS.toMillis(1).
    @Value("${statusBatchTimespan:200}")
    private long batchTimespan;

    // Set by property statusBatchSize and 32 when absent. hostStatusReactor passes it as its sixth
    // argument and eight times it as its fifth, so the default gives 256 and 32.
    @Value("${statusBatchSize:32}")
    private int statusBatchSize;

    // Each port and the flag come from JVM system properties through SpEL. The Elvis operator
    // supplies a default when the property is missing: 80, 443, 8080, 8085 and 8081 for the ports,
    // false for webReportingEnabled.
    @Bean
    public FspmsInstanceInfo fspmsInstanceInfo(
            @Value("#{systemProperties ['hostModulePort']?:80}") int hostInterfaceHttpPort,
            @Value("#{systemProperties ['hostModuleHttpsPort']?:443}") int hostInterfaceHttpsPort,
            @Value("#{systemProperties ['adminModulePort']?:8080}") int adminInterfacePort,
            @Value("#{systemProperties ['legacyWebReportingPort']?:8085}") int legacyWebReportingPort,
            @Value("#{systemProperties ['webReportingPort']?:8081}") int webReportingPort,
            @Value("#{systemProperties ['webReportingEnabled']?:false}") boolean webReportingEnabled) {
        // The constructor takes webReportingEnabled before webReportingPort, the reverse of the
        // parameter order above. Keep this order when editing, or the boolean and int arguments
        // will not line up with the constructor.
        return new FspmsInstanceInfoImpl(hostInterfaceHttpPort, hostInterfaceHttpsPort, adminInterfacePort, legacyWebReportingPort, webReportingEnabled, webReportingPort);
    }

    // A TARGET_CLASS proxy subclasses MibServiceImpl, so callers get the concrete class type. The
    // property fspms.mibs.source defaults to PM and is converted with MibSource.valueOf. A name
    // that matches no constant throws IllegalArgumentException and stops context startup.
    @Bean
    @Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
    public MibServiceImpl mibService(
            DbOperations dbOperations,
            TransactionOperations txOperations,
            OidRepository oidRepository,
            @Value("${fspms.mibs.source:PM}") String mibsSource,
            ApplicationEventPublisher eventPublisher) {
        // The constructor expects the OID repository before the transaction operations, which
        // differs from the parameter order of this method.
        return new MibServiceImpl(dbOperations, oidRepository, txOperations, MibSource.valueOf(mibsSource).getMibs(), eventPublisher);
    }

    // The client always connects to the loopback address. Its port comes from system property
    // ausRedirectedPort, which has no fallback here, unlike the ports in fspmsInstanceInfo. The
    // client id is read from system configuration under the setting key that
    // BackwebDbUpdateFetcher defines.
    @Bean
    public BackwebClient backwebClient(SystemConfig systemConfig, @Value("#{systemProperties['ausRedirectedPort']}") int ausRedirectedPort) {
        return BackwebClient.
                Builder.
                backwebClient().
                serverAddress("127.0.0.1", ausRedirectedPort).bwId(systemConfig.getSetting(BackwebDbUpdateFetcher.FSPMS_BACKWEB_ID)).build();
    }

    // The bean name is fixed as userPreferencesService, so a lookup by that name keeps working if
    // this method is renamed.
    @Bean(name = "userPreferencesService")
    public UserPreferencesServiceImpl userPreferencesService(UserPreferenceRepository repository) {
        return new UserPreferencesServiceImpl(repository);
    }

    // Two Reactor<TimeUpdate> beans exist: lastRequestTimeReactor and userLastSeenReactor. Spring
    // resolves this parameter by its name, so renaming it would make the injection ambiguous. The
    // proxy gives callers the concrete UserServiceImpl type.
    @Bean
    @Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
    public UserServiceImpl userService(PasswordEncoder passwordEncoder, TimeSource timeSource, Reactor<TimeUpdate> userLastSeenReactor, UserRepository userRepository, AuthenticationManager authenticationManager) {

        UserServiceImpl userService = new UserServiceImpl(userRepository, passwordEncoder, timeSource, authenticationManager);
        // The reactor is supplied through a setter after construction. Last-seen updates therefore
        // go through the batched reactor declared below, which is flushed on a one-minute period.
        userService.setUserLastSeenReactor(userLastSeenReactor);
        return userService;

    }

    // The bean name comes from the method name, userDeletedEventListener, not from the listener's
    // class name. The listener is handed the security SessionRegistry.
    @Bean
    public UserSessionExpiredEventListener userDeletedEventListener(SessionRegistry sessionRegistry) {
        return new UserSessionExpiredEventListener(sessionRegistry);
    }

    // This single OID repository is shared by the MIB service, the installation and status beans
    // and the web reporting accessor.
    @Bean
    public OidRepository oidRepository(DbOperations dbOperations) {
        return new OidRepository(dbOperations);
    }

    @Bean
    public ImportRules importRules(DbOperations dbOperations) {
        return new ImportRulesImpl(dbOperations);
    }

    // The proxy exposes InstallationPackagesImpl itself, which policyBasedInstallations needs
    // because it asks for the concrete type. The policies dependency is also the concrete
    // PoliciesImpl. The temporary directory comes from system property dataPath. The
    // allowUnsignedWithRiwsAndMibs property defaults to false.
    @Bean
    @Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
    public InstallationPackagesImpl installationPackages(
            DbOperations dbOperations,
            MibService mibService,
            DbType dbType,
            SequenceRepository sequenceRepository,
            InstallationPackageConfigRepository configRepository,
            CosmosSchemaService cosmosSchemaService,
            PoliciesImpl policies,
            CosmosSchemaGenerator cosmosSchemaGenerator,
            @Value("#{systemProperties ['dataPath']}") File temporaryFilesDirectory,
            @Value("#{systemProperties ['allowUnsignedWithRiwsAndMibs'] ?: false}") boolean unsignedWithRiwsAndMibsAllowed) {
        InstallationPackagesImpl service = new InstallationPackagesImpl(dbOperations, mibService, dbType, sequenceRepository, configRepository, cosmosSchemaService, policies, cosmosSchemaGenerator);
        // These two values are set through setters after construction rather than passed to the
        // constructor.
        service.setTemporaryFilesDirectory(temporaryFilesDirectory);
        service.setAllowUnsignedWithRiwsAndMibs(unsignedWithRiwsAndMibsAllowed);
        return service;
    }

    // The reactor parameter is filled by installationOperationReactor, the only bean of that
    // generic type here.
    @Bean
    @Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
    public PolicyBasedInstallationsImpl policyBasedInstallations(
            DbOperations dbOperations,
            TreeRepository treeRepository,
            Policies policies,
            OidRepository oidRepository,
            PolicyExportCustomization policyExportCustomization,
            SerialNumberService serialNumberService,
            InstallationPackageConfigRepository configRepository,
            InstallationPackagesImpl installationPackages,
            Reactor<PolicyBasedInstallationsImpl.OperationConfigQuery> reactor) {
        // The constructor takes policyExportCustomization before oidRepository, which swaps their
        // order relative to the parameters.
        return new PolicyBasedInstallationsImpl(dbOperations, treeRepository, policies, policyExportCustomization, oidRepository, serialNumberService, configRepository, installationPackages, reactor);
    }

    // One shared instance, exposed under the OnlineHostsRegistry type.
    @Bean
    public OnlineHostsRegistry onlineHosts() {
        return new OnlineHostsImpl();
    }

    // As a prototype, every injection point or lookup gets a new updater. Each creation calls
    // mibsSupplier.get(), so an updater holds whatever Mibs the supplier returned when it was
    // built. It uses the no-op callback.
    @Bean
    @Scope("prototype")
    public StatusUpdater statusUpdaterWithoutCallback(DbOperations dbOperations, OidRepository oidRepository, OsRepository osRepository, Supplier<Mibs> mibsSupplier, SoftwareUpdateService softwareUpdateService, Clock clock,
                                                      ApplicationEventPublisher eventPublisher) {
        return StatusUpdaterFactory.statusUpdater(dbOperations, oidRepository, osRepository, softwareUpdateService, mibsSupplier.get(), NullChangedStatusCallback.NULL_CHANGED_STATUS_CALLBACK, clock, eventPublisher);
    }

    // The singleton provider is a lambda. Each call builds a fresh updater with the caller's
    // callback and asks mibsSupplier for the current Mibs again, so later calls can pick up newer
    // MIBs.
    @Bean
    public StatusUpdaterProvider statusUpdaterWithCallback(DbOperations dbOperations, OidRepository oidRepository, OsRepository osRepository, Supplier<Mibs> mibsSupplier, SoftwareUpdateService softwareUpdateService, Clock clock, ApplicationEventPublisher eventPublisher) {
        return statusCallback -> StatusUpdaterFactory.statusUpdater(dbOperations, oidRepository, osRepository, softwareUpdateService, mibsSupplier.get(), statusCallback, clock, eventPublisher);
    }

    // The five-argument reactor form takes a thread label, the shared DbOperations, a data source
    // constant of its own, RETRIES and a size value. This form has no batching period or timer.
    // Most unbatched reactors here pass 2048 as that last value.
    @Bean
    public Reactor<HostIdentityService.HostQuery> hostIdentityReactor(DbOperations dbOperations) {
        return new SingleThreadAsyncDbReactor<>(
                "host by identity query(ies)",
                dbOperations,
                PmsDataSource.HOST_IDENTITY_REACTOR_DATA_SOURCE,
                RETRIES,
                2048);
    }

    @Bean
    public Reactor<InstallationReportServiceImpl.InstallationValidationQuery> installationValidationReactor(DbOperations dbOperations) {
        return new SingleThreadAsyncDbReactor<>(
                "installation validation query(ies)",
                dbOperations,
                PmsDataSource.INSTALLATION_VALIDATION_REACTOR_DATA_SOURCE,
                RETRIES,
                2048);
    }

    @Bean
    public Reactor<InstallationReportServiceImpl.InstallationResult> installationResultReactor(DbOperations dbOperations) {
        return new SingleThreadAsyncDbReactor<>(
                "installation result(s)",
                dbOperations,
                PmsDataSource.INSTALLATION_RESULT_REACTOR_DATA_SOURCE,
                RETRIES,
                2048);
    }

    @Bean
    public Reactor<PolicyExportService.PolicyExportRequest> policyExportRequestReactor(DbOperations dbOperations) {
        return new SingleThreadAsyncDbReactor<>(
                "policy export request(s)",
                dbOperations,
                PmsDataSource.POLICY_EXPORT_REQUEST_REACTOR_DATA_SOURCE,
                RETRIES,
                2048);
    }

    // Single alerts and alert lists are handled by two separate reactors, alertReactor and
    // alertsReactor, each with its own data source constant.
    @Bean
    public Reactor<HostMessageServiceImpl.NewHostMessage<Alert>> alertReactor(DbOperations dbOperations) {
        return new SingleThreadAsyncDbReactor<>(
                "alert(s)",
                dbOperations,
                PmsDataSource.ALERT_REACTOR_DATA_SOURCE,
                RETRIES,
                2048);
    }

    @Bean
    public Reactor<HostMessageServiceImpl.NewHostMessages<Alert>> alertsReactor(DbOperations dbOperations) {
        // Its own connection: two reactor threads sharing one connection would mix their
        // transactions.
        return new SingleThreadAsyncDbReactor<>(
                "alerts",
                dbOperations,
                PmsDataSource.ALERTS_REACTOR_DATA_SOURCE,
                RETRIES,
                2048);
    }

    // Scanning reports get a much smaller last argument, 32, than the 2048 used by the alert
    // reactors.
    @Bean
    public Reactor<HostMessageServiceImpl.NewHostMessage<ScanningReport>> scanningReportReactor(DbOperations dbOperations) {
        return new SingleThreadAsyncDbReactor<>(
                "scanning report(s)",
                dbOperations,
                PmsDataSource.SCANNING_REPORT_REACTOR_DATA_SOURCE,
                RETRIES,
                32);
    }

    // The unknown-applications, installation-operation and both swup reactors pass 256 as their
    // last argument.
    @Bean
    public Reactor<ApplicationServiceImpl.UnknownApplications> unknownApplicationsReactor(DbOperations dbOperations) {
        return new SingleThreadAsyncDbReactor<>(
                "unknown application(s)",
                dbOperations,
                PmsDataSource.UNKNOWN_APPLICATIONS_REACTOR_DATA_SOURCE,
                RETRIES,
                256);
    }

    @Bean
    public Reactor<PolicyBasedInstallationsImpl.OperationConfigQuery> installationOperationReactor(DbOperations dbOperations) {
        return new SingleThreadAsyncDbReactor<>(
                "installation operation query(ies)",
                dbOperations,
                PmsDataSource.INSTALLATION_OPERATION_REACTOR_DATA_SOURCE,
                RETRIES,
                256);
    }

    @Bean
    public Reactor<SwupUpdateCacheRepository.SwupUpdateCheck> swupUpdateCheckReactor(DbOperations dbOperations) {
        return new SingleThreadAsyncDbReactor<>(
                "swup update check(s)",
                dbOperations,
                PmsDataSource.SWUP_UPDATE_CHECK_REACTOR_DATA_SOURCE,
                RETRIES,
                256);
    }

    @Bean
    public Reactor<SwupResourceQuery> swupResourceQueryReactor(DbOperations dbOperations) {
        return new SingleThreadAsyncDbReactor<>(
                "swup resource query(s)",
                dbOperations,
                PmsDataSource.SWUP_RESOURCE_QUERY_REACTOR_DATA_SOURCE,
                RETRIES,
                256);
    }

    // Schedulers.newSingle backs this with one worker thread. In a @Configuration class, calls to
    // batchTimer() from other bean methods return this singleton bean instead of creating new
    // schedulers. All six batched reactors below therefore share one timer thread.
    @Bean
    public Scheduler batchTimer() {
        return Schedulers.newSingle("batch timer");
    }

    // The eight-argument form adds a sixth size value (512 here), a period of 1000 ms from
    // TimeUnit.SECONDS.toMillis(1), and the shared timer.
    @Bean
    public Reactor<PolicyExportService.PolicyExportedEvent> policyExportedEventReactor(DbOperations dbOperations) {
        return new SingleThreadAsyncDbReactor<>(
                "policy exported event(s)",
                dbOperations,
                PmsDataSource.POLICY_EXPORTED_EVENT_REACTOR_DATA_SOURCE,
                RETRIES,
                2048,
                512,
                TimeUnit.SECONDS.toMillis(1),
                batchTimer());
    }

    // With the default properties, this resolves to a fifth argument of 32 * 8 = 256, a sixth of
    // 32 and a period of 200.
    @Bean
    public Reactor<StatusUpdateService.HostStatus> hostStatusReactor(DbOperations dbOperations) {
        return new SingleThreadAsyncDbReactor<>(
                "status(es)",
                dbOperations,
                PmsDataSource.STATUS_REACTOR_DATA_SOURCE,
                RETRIES,
                statusBatchSize * 8,
                statusBatchSize,
                batchTimespan,
                batchTimer());
    }

    // Same batching values as policyExportedEventReactor: 2048, 512, and a one-second period.
    @Bean
    public Reactor<LastConnectionTimeUpdate> lastConnectionTimeReactor(DbOperations dbOperations) {
        return new SingleThreadAsyncDbReactor<>(
                "last connection time update(s)",
                dbOperations,
                PmsDataSource.LAST_CONNECTION_TIME_REACTOR_DATA_SOURCE,
                RETRIES,
                2048,
                512,
                TimeUnit.SECONDS.toMillis(1),
                batchTimer());
    }

    // Unlike the other batched reactors, the sixth argument (16384) is larger than the fifth
    // (2048).
    @Bean
    public Reactor<CounterIncrement> counterReactor(DbOperations dbOperations) {
        return new SingleThreadAsyncDbReactor<>(
                "counter increment(s)",
                dbOperations,
                PmsDataSource.COUNTER_REACTOR_DATA_SOURCE,
                RETRIES,
                2048,
                16384,
                TimeUnit.SECONDS.toMillis(1),
                batchTimer());
    }

    // One of the two Reactor<TimeUpdate> beans. Injection points must pick it by the name
    // lastRequestTimeReactor.
    @Bean
    public Reactor<TimeUpdate> lastRequestTimeReactor(DbOperations dbOperations) {
        return new SingleThreadAsyncDbReactor<>(
                "last swup update request time(s)",
                dbOperations,
                PmsDataSource.LAST_SWUP_UPDATE_REQUEST_TIME_REACTOR_DATA_SOURCE,
                RETRIES,
                2048,
                512,
                TimeUnit.SECONDS.toMillis(1),
                batchTimer());
    }

    // The period is TimeUnit.MINUTES.toMillis(1), which is 60000 ms, sixty times the one-second
    // period of the other batched reactors. userService receives this bean by parameter name.
    @Bean
    public Reactor<TimeUpdate> userLastSeenReactor(DbOperations dbOperations) {
        return new SingleThreadAsyncDbReactor<>(
                "user last seen time update",
                dbOperations,
                PmsDataSource.USER_LAST_SEEN_REACTOR_DATA_SOURCE,
                RETRIES,
                2048,
                512,
                TimeUnit.MINUTES.toMillis(1),
                batchTimer());
    }

    // All ten dependencies are passed straight to the constructor in the same order as the
    // parameters.
    @Bean
    public WebReportingAccessor webReportingAccessor(DomainTree domainTree,
                                                     DbOperations dbOperations,
                                                     TransactionOperations txOperations,
                                                     OidRepository oidRepository,
                                                     HostMessageService hostMessageService,
                                                     DbUpdateService dbUpdateService,
                                                     ProductStatistics productStatistics,
                                                     SecurityValidator securityValidator,
                                                     LegacyScheduledReportsConfigurationService scheduledReportingConfiguration,
                                                     TreeRepository treeRepository) {
        return new WebReportingAccessor(
                domainTree,
                dbOperations,
                txOperations,
                oidRepository,
                hostMessageService,
                dbUpdateService,
                productStatistics,
                securityValidator,
                scheduledReportingConfiguration,
                treeRepository);
    }

    // ServiceLocatorFactoryBean creates a proxy that implements ReportsExporterFactory, and the
    // proxy's methods look up beans in this context. The exporters below are named explicitly so
    // they can be found by name. Because two of them are prototypes, each lookup of those names
    // returns a new instance.
    @Bean
    public FactoryBean reportsExporterFactory() {
        ServiceLocatorFactoryBean serviceLocatorFactoryBean = new ServiceLocatorFactoryBean();
        serviceLocatorFactoryBean.setServiceLocatorInterface(ReportsExporterFactory.class);
        return serviceLocatorFactoryBean;
    }

    // Prototype scope gives every lookup or injection its own instance.
    @Bean(name = "cocoonReportsExporter")
    @Scope("prototype")
    public CocoonReportsExporter cocoonReportsExporter() {
        return new CocoonReportsExporter();
    }

    // Since cocoonReportsExporter is a prototype, each PhantomJS exporter is built around its own
    // new Cocoon exporter rather than a shared one.
    @Bean(name = "phantomJsPdfReportsExporter")
    @Scope("prototype")
    public PhantomJsPdfReportsExporter phantomJSPdfReportsExporter(CocoonReportsExporter cocoonReportsExporter) {
        return new PhantomJsPdfReportsExporter(cocoonReportsExporter);
    }

    // A singleton, unlike the other two exporters. It is built with the web reporting port from
    // FspmsInstanceInfo, which is 8081 unless the webReportingPort system property is set.
    @Bean(name = "chromePdfReportsExporter")
    public ChromePdfReportExporter chromePdfReportExporter(FspmsInstanceInfo fspmsInstanceInfo) {
        return new ChromePdfReportExporter(fspmsInstanceInfo.getWebReportingPort());
    }

    // The server URL comes from property guts2ServerUrl, with a SpEL string literal as the
    // fallback. The HTTP client is built on an instrumented connection manager so its traffic can
    // be measured.
    @Bean
    public Guts2UpdatesSource guts2UpdatesSource(
            InMemoryTimeSeriesStorage timeSeriesStorage,
            @Value("${guts2ServerUrl:#{\"http://update-server.example/\"}}") String guts2ServerUrl,
            UserAgent userAgent) {
        InstrumentedPoolingHttpClientConnectionManager clientConnectionManager =
                ApacheHttpClientFactory.createInstrumentedConnectionManager();
        // Registers a function counter named traffic on Micrometer's global registry, with the
        // guts2 cloud tags. It reads received bytes from the connection manager's metrics each
        // time it is sampled, and the in-memory time-series storage keeps those measurements.
        timeSeriesStorage.keepMeasurements(Metrics.globalRegistry.more().counter(
                "traffic",
                TrafficTags.fromCloudTags("guts2"),
                clientConnectionManager,
                value -> value.getHttpClientMetrics().getReceivedBytes()));
        // A second counter, named requests, samples the request count from the same connection
        // manager.
        timeSeriesStorage.keepMeasurements(Metrics.globalRegistry.more().counter(
                "requests",
                TrafficTags.requests("cloud", "guts2"),
                clientConnectionManager,
                value -> value.getHttpClientMetrics().getRequestCount()));

        // The same CredentialsProvider instance is set as the builder's default and also handed to
        // the updates source.
        CredentialsProvider credentialsProvider = ApacheHttpClientFactory.credentialsProvider();
        HttpClientBuilder builder = ApacheHttpClientFactory.createHttpClient(clientConnectionManager);
        // The client sends the injected UserAgent's string form as its User-Agent header.
        builder.setUserAgent(userAgent.toString());
        builder.setDefaultCredentialsProvider(credentialsProvider);
        return Guts2UpdatesSource.updatesSource(URI.create(guts2ServerUrl), builder, credentialsProvider);
    }

    // Explicitly named userRepository and proxied by class. Unlike most beans here, it works on
    // JdbcOperations directly rather than on DbOperations.
    @Bean(name = "userRepository")
    @Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
    public UserRepository userRepository(SequenceRepository sequenceRepository, UserPreferenceRepository userPreferenceRepository, JdbcOperations jdbcOperations, PasswordEncoder passwordEncoder)
    {
        return new UserRepository(sequenceRepository, userPreferenceRepository, jdbcOperations, passwordEncoder);
    }

    // The listeners get the event log service, a scheduled executor, the unmanaged-hosts log and a
    // Boolean supplier for whether a swup database is present. All four are resolved from other
    // beans.
    @Bean
    public PmsEventListeners pmsEventListeners(PmsEventLogService eventLogService, ScheduledExecutorService executorService, PmsEventLogUnmanagedHosts pmsEventLogUnmanagedHosts, Supplier<Boolean> hasSwupDb) {
        return new PmsEventListeners(eventLogService, executorService, pmsEventLogUnmanagedHosts, hasSwupDb);
    }

    // The aspect is given the shared Clock.
    @Bean
    public VirusDefinitionsRequestsAspect virusDefinitionsRequestsAspect(Clock clock) {
        return new VirusDefinitionsRequestsAspect(clock);
    }
}
