/*
 * Root Spring configuration. It turns on AOP proxies, transactions, scheduling, async execution,
 * MBean export and heap shrinking, and imports the database, mail, security, monitoring, audit and
 * alert forwarding configurations. Three relays each tie a child context to this parent: one for
 * Jetty, one for the host interface with its local IPC server, and one for web reporting. The
 * remaining beans expose the product version and user agent, the downloader for software update
 * content, and two functions over software update hosts.
 */
package com.telteno.fspms.config;

import com.telteno.common.http.UserAgent;
import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.common.webapp.CommonBeansConfig;
import com.telteno.commons.java.spring.transaction.RollbackTransactionsOnAnyException;
import com.telteno.commons.java.util.version.FscVersion;
import com.telteno.fspms.api.su.SoftwareUpdateService;
import com.telteno.fspms.domain.HostConnectionInfoRepository;
import com.telteno.fspms.domain.LastConnectionTimeUpdate;
import com.telteno.fspms.hostinterface.HostInterface;
import com.telteno.fspms.monitoring.TrafficTags;
import com.telteno.fspms.reporting.WebReportingConfig;
import com.telteno.fspms.service.cache.UrlDownloader;
import com.telteno.fspms.service.cache.UrlDownloaderImpl;
import com.telteno.fspms.service.counter.Counter;
import com.telteno.fspms.service.counter.CounterRepository;
import com.telteno.fspms.service.dbbackup.BackupConfig;
import com.telteno.fspms.service.domain.HostIdentityService;
import com.telteno.fspms.utils.reactive.LocalIpcServer;
import com.telteno.fspms.webjetty.FspmsJettyConfiguration;
import com.telteno.heapshrink.EnableHeapShrink;

import io.micrometer.core.instrument.Metrics;

import java.time.Clock;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.LoggerFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.EnableMBeanExport;
import org.springframework.context.annotation.Import;
import org.springframework.core.Ordered;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@Configuration
@EnableAspectJAutoProxy
@EnableTransactionManagement(order = Ordered.LOWEST_PRECEDENCE - 1)
@RollbackTransactionsOnAnyException
@EnableScheduling
@EnableAsync
@EnableMBeanExport
@EnableHeapShrink
@Import({
        H2SpecificConfig.class,
        BackupConfig.class,
        MySqlDbConfig.class,
        FspmsDbConfig.class,
        CommonBeansConfig.class,
        CommonConfig.class,
        MailConfig.class,
        LocaleResolversConfig.class,
        MonitoringConfig.class,
        NotificationConfig.class,
        ServicesConfig.class,
        SecurityConfig.class,
        AuditConfig.class,
        AlertForwardingConfig.class
})
public class FspmsConfig {

    // Derived once from this class at load time and shared by the productVersion bean and the user
    // agent below.
    public static final FscVersion PRODUCT_VERSION = FscVersion.versionOf(ClassExtensionsKt.thisClass());
    public static final UserAgent PMS_USER_AGENT = new UserAgent("FSPMS", PRODUCT_VERSION);

    @Bean
    public FscVersion productVersion() {
        return PRODUCT_VERSION;
    }

    @Bean
    public UserAgent userAgent() {
        return PMS_USER_AGENT;
    }

    @Bean
    public ChildContextEventRelay jettyContext(ConfigurableApplicationContext parent) {
        // The relay's listener is registered on the parent so that the parent's application events
        // reach it; the two beans below repeat the same pattern for their own child
        // configurations.
        ChildContextEventRelay relay = new ChildContextEventRelay(parent, FspmsJettyConfiguration.class);
        parent.addApplicationListener(relay.getListener());
        return relay;
    }

    @Bean
    public ChildContextEventRelay hostInterfaceContext(ConfigurableApplicationContext parent) {
        ChildContextEventRelay relay = new ChildContextEventRelay(parent, HostInterface.class, LocalIpcServer.class);
        parent.addApplicationListener(relay.getListener());
        return relay;
    }

    @Bean
    public ChildContextEventRelay webReportingContext(ConfigurableApplicationContext parent) {
        ChildContextEventRelay relay = new ChildContextEventRelay(parent, WebReportingConfig.class);
        parent.addApplicationListener(relay.getListener());
        return relay;
    }

    @Bean
    public UrlDownloader swupUpdatesDownloader(WebClientFactory webClientFactory, CounterRepository counterRepository) {
        // The downloader receives the swup internet client of WebClientFactory as a method
        // reference, so a client is obtained only when the downloader asks for one. It is also
        // handed the persistent counter for bytes downloaded from the internet and a micrometer
        // counter named requests, tagged with cloud and swup.
        return new UrlDownloaderImpl(
                LoggerFactory.getLogger(UrlDownloaderImpl.class),
                webClientFactory::swupInetClient,
                counterRepository,
                Counter.SWUP_UPDATE_BYTES_DOWNLOADED_FROM_INTERNET,
                Metrics.counter("requests", TrafficTags.requests("cloud", "swup")));
    }

    @Bean
    public Supplier<Boolean> hasSwupDb(SoftwareUpdateService softwareUpdateService) {
        // Returned as a method reference, so each get() queries the service afresh rather than
        // reusing a value fixed at startup.
        return softwareUpdateService::isSoftwareUpdaterInstalledOnAnyHost;
    }

    @Bean
    public Consumer<List<String>> swupLastConnectionTimeUpdater(HostIdentityService hostIdentityService, HostConnectionInfoRepository hostConnectionInfoRepository, Clock clock) {
        return hostIdentities -> {
            // An empty identity list skips the lookup entirely. Otherwise, each imported host the
            // lookup emits gets its last connection time set to the clock's current millis.
            if (!hostIdentities.isEmpty()) {
                hostIdentityService.findImportedHost(hostIdentities).subscribe(host -> hostConnectionInfoRepository.updateLastConnectionTimes(new LastConnectionTimeUpdate(host.getId(), clock.millis())));
            }
        };
    }
}
