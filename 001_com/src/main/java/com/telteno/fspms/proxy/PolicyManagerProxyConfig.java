/*
 * Root Spring configuration for the policy manager proxy. It scans this package, minus the
 * standalone configuration, and several service packages. It also imports the shared database,
 * web, monitoring and update configurations, and turns on aspects, transactions, scheduling, async
 * execution, MBean export and heap shrinking. Its own beans supply the product version and user
 * agent, the upstream server URI, downloaders, a loopback Backweb client and four single-thread
 * database reactors. Each reactor names a PmsDataSource key that ProxyDbConfig maps to its own
 * single-connection data source, and the two batching reactors share one timer scheduler.
 */
package com.telteno.fspms.proxy;

import com.telteno.backweb.client.BackwebClient;
import com.telteno.common.guts2.Guts2Config;
import com.telteno.common.http.UriUtils;
import com.telteno.common.http.UserAgent;
import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.common.sysconf.SystemConfig;
import com.telteno.common.webapp.CommonBeansConfig;
import com.telteno.commons.java.spring.transaction.RollbackTransactionsOnAnyException;
import com.telteno.commons.java.util.version.FscVersion;
import com.telteno.fspms.ProxyInstanceChecker;
import com.telteno.fspms.config.CommonConfig;
import com.telteno.fspms.config.CommonDbConfig;
import com.telteno.fspms.config.CommonXmlDbUpdateConfig;
import com.telteno.fspms.config.H2SpecificConfig;
import com.telteno.fspms.config.MonitoringConfig;
import com.telteno.fspms.config.MySqlDbConfig;
import com.telteno.fspms.config.PlatformStatisticsConfig;
import com.telteno.fspms.config.WebClientFactory;
import com.telteno.fspms.connector.forwarding.ProxyForwardingConfig;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.domain.DomainTreeRepository;
import com.telteno.fspms.hostinterface.DownloadLimitGuard;
import com.telteno.fspms.https.TlsCredentialRepository;
import com.telteno.fspms.https.TrustedCertificatesService;
import com.telteno.fspms.monitoring.ServerDiskSpace;
import com.telteno.fspms.notification.EventSender;
import com.telteno.fspms.oid.OidRepository;
import com.telteno.fspms.proxy.installation.InstallationOperationProxyCacheService;
import com.telteno.fspms.service.cache.UrlDownloader;
import com.telteno.fspms.service.cache.UrlDownloaderImpl;
import com.telteno.fspms.service.counter.Counter;
import com.telteno.fspms.service.counter.CounterIncrement;
import com.telteno.fspms.service.counter.CounterRepository;
import com.telteno.fspms.service.db.PmsDataSource;
import com.telteno.fspms.service.db.SequenceRepository;
import com.telteno.fspms.service.dbupdate.BackwebDbUpdateFetcher;
import com.telteno.fspms.service.dbupdate.VirusDefinitionsRequestsAspect;
import com.telteno.fspms.service.installation.InstallationPackageCacheRepository;
import com.telteno.fspms.service.swup.SoftwareUpdateCacheServiceImpl;
import com.telteno.fspms.service.swup.SoftwareUpdateServiceImpl;
import com.telteno.fspms.service.swup.SwupDatabasesChecker;
import com.telteno.fspms.service.swup.requests.SwupLastRequestStorage;
import com.telteno.fspms.service.swup.update.SwupResourceQuery;
import com.telteno.fspms.service.swup.update.SwupUpdateCacheRepository;
import com.telteno.fspms.utils.TimeUpdate;
import com.telteno.fspms.utils.reactive.LocalIpcServer;
import com.telteno.fspms.utils.reactive.Reactor;
import com.telteno.fspms.utils.reactive.SingleThreadAsyncDbReactor;
import com.telteno.heapshrink.EnableHeapShrink;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.Clock;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.ComponentScans;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.EnableMBeanExport;
import org.springframework.context.annotation.FilterType;
import org.springframework.context.annotation.Import;
import org.springframework.core.Ordered;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.transaction.annotation.EnableTransactionManagement;

import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

/**
 * Transaction advice is ordered at LOWEST_PRECEDENCE - 1, which gives it higher precedence than
 * advice left at the default lowest order, so it wraps that advice.
 */
@ComponentScans({
        // The exclusion keeps StandalonePolicyManagerProxyConfig from being picked up when this
        // configuration scans its own package.
        @ComponentScan(excludeFilters = @ComponentScan.Filter(type = FilterType.ASSIGNABLE_TYPE, classes = {StandalonePolicyManagerProxyConfig.class})),
        @ComponentScan(basePackages = {
                "com.telteno.fspms.service.dbupdate", "com.telteno.fspms.service.guts2", "com.telteno.fspms.service.counter",
                "com.telteno.fspms.service.swup.db", "com.telteno.fspms.service.swup.update", "com.telteno.fspms.alert.server"
        })
})
@Configuration
@EnableAspectJAutoProxy
@EnableTransactionManagement(order = Ordered.LOWEST_PRECEDENCE - 1)
@RollbackTransactionsOnAnyException
@EnableScheduling
@EnableAsync
@EnableMBeanExport
@EnableHeapShrink
@Import({
        // ProxyDbConfig, imported here, supplies the routing DataSource whose keys the reactors
        // below refer to.
        H2SpecificConfig.class, MySqlDbConfig.class, ProxyDbConfig.class, CommonDbConfig.class,
        CommonBeansConfig.class, CommonConfig.class, MonitoringConfig.class, CommonXmlDbUpdateConfig.class,
        TrustedCertificatesService.class, TlsCredentialRepository.class,
        PlatformStatisticsConfig.class, DownloadLimitGuard.class, DomainTreeRepository.class,
        OidRepository.class, SwupDatabasesChecker.class, SwupLastRequestStorage.class,
        SequenceRepository.class, SoftwareUpdateServiceImpl.class, SoftwareUpdateCacheServiceImpl.class,
        InstallationPackageCacheRepository.class, LocalIpcServer.class, Guts2Config.class, ServerDiskSpace.class,
        ProxyForwardingConfig.class
})
public class PolicyManagerProxyConfig {

    // Retry count given to each of the four reactors below.
    public static final int RETRIES = 3;
    // Computed once when the class loads, so productVersion and the user agent report the same
    // version.
    public static final FscVersion PRODUCT_VERSION = FscVersion.versionOf(ClassExtensionsKt.thisClass());

    // Static, so the userAgent bean and every client configured from it send the same value, with
    // the proxy type taken from ProxyInstanceChecker.
    public static final UserAgent PROXY_USER_AGENT = new UserAgent(
            "FSPMP", PRODUCT_VERSION, ProxyInstanceChecker.getProxyType());

    @Bean
    public FscVersion productVersion() {
        return PRODUCT_VERSION;
    }

    @Bean
    public UserAgent userAgent() {
        return PROXY_USER_AGENT;
    }

    @Bean
    public URI upstreamServer(
            @Value("${upstreamPmHost}") String upstreamPmHost,
            @Value("${upstreamPmPort:-1}") int upstreamPmPort,
            @Value("${upstreamPmPlainHttp:false}") boolean upstreamPmPlainHttp) {

        // Picks http or https from upstreamPmPlainHttp, lets UriUtils.normalizePort adjust the
        // port (default -1) for that scheme, and builds a URI with no user info, path, query or
        // fragment.
        try {
            String schema = upstreamPmPlainHttp ? "http" : "https";
            return new URI(schema, null, upstreamPmHost, UriUtils.normalizePort(schema, upstreamPmPort), null, null, null);
        } catch (URISyntaxException e) {
            // A syntax error is rethrown unchecked, so bean creation and context startup fail.
            throw new RuntimeException("Invalid upstream server URI", e);
        }
    }

    @Bean
    public Supplier<Boolean> hasSwupDb() {
        // The proxy always reports a software-update database as present.
        return () -> true;
    }

    @Bean
    public Consumer<List<String>> swupLastConnectionTimeUpdater() {
        // Discards the host identities it receives.
        return hostIdentities -> {
        };
    }

    @Bean
    public UrlDownloader installationPackagesDownloader(WebClientFactory webClientFactory, CounterRepository counterRepository) {
        // Logs under InstallationOperationProxyCacheService's logger, gets its client from
        // installationOperationsClient, and counts bytes as downloaded from upstream.
        return new UrlDownloaderImpl(LoggerFactory.getLogger(InstallationOperationProxyCacheService.class),
                webClientFactory::installationOperationsClient, counterRepository,
                Counter.INSTALLATION_PACKAGE_BYTES_DOWNLOADED_FROM_UPSTREAM);
    }

    @Bean
    public BackwebClient backwebClient(SystemConfig systemConfig, @Value("#{systemProperties['ausRedirectedPort']}") int ausRedirectedPort) {
        // Targets the loopback address on the port from the ausRedirectedPort system property,
        // identified by the FSPMS_BACKWEB_ID system setting.
        return BackwebClient.Builder.backwebClient()
                .serverAddress("127.0.0.1", ausRedirectedPort)
                .bwId(systemConfig.getSetting(BackwebDbUpdateFetcher.FSPMS_BACKWEB_ID))
                .build();
    }

    @Bean
    public Reactor<SwupUpdateCacheRepository.SwupUpdateCheck> swupUpdateCheckReactor(DbOperations dbOperations) {
        // The data-source key must match an entry in ProxyDbConfig's routing map, otherwise the
        // reactor's connection cannot be resolved.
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

    @Bean
    public Scheduler batchTimer() {
        // One single-thread scheduler, shared by the counter and last-request-time reactors.
        return Schedulers.newSingle("batch timer");
    }

    @Bean
    public Reactor<CounterIncrement> counterReactor(DbOperations dbOperations) {
        // Also takes a one-second interval, 1000 ms, and the batch timer. Calling batchTimer()
        // inside this @Configuration class returns the singleton rather than a new scheduler.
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

    @Bean
    public Reactor<TimeUpdate> lastRequestTimeReactor(DbOperations dbOperations) {
        // Built like the counter reactor, with its own data-source key and the same shared timer.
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

    @Bean
    public EventSender eventSender() {
        // An anonymous class with no overrides compiles only when EventSender declares nothing
        // abstract, so every call runs its default methods.
        return new EventSender() {
        };
    }

    @Bean
    public VirusDefinitionsRequestsAspect virusDefinitionsRequestsAspect(Clock clock) {
        return new VirusDefinitionsRequestsAspect(clock);
    }
}
