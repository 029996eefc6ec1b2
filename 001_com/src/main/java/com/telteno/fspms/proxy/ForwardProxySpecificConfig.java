/*
 * Spring configuration, active only when ForwardProxyCondition matches, that builds the HTTP
 * clients and downloaders a forward proxy uses to fetch updates from the internet and from its
 * upstream server. One CredentialsProvider bean is shared by the update source, the
 * software-update database client and its downloader. The SDK 9.3 downloader feeds
 * XmlDbUpdaterSdk93, which is the only entry of the MultiSdkDbUpdater.
 */
package com.telteno.fspms.proxy;

import com.telteno.common.guts2.download.Guts2UpdatesSource;
import com.telteno.common.http.ProxySetting;
import com.telteno.common.http.UserAgent;
import com.telteno.common.http.client.ApacheHttpClientFactory;
import com.telteno.fspms.api.su.SoftwareUpdatesDbUpdateService;
import com.telteno.fspms.config.WebClientFactory;
import com.telteno.fspms.proxy.swup.SwupUpdateFromUpstreamDownloader;
import com.telteno.fspms.service.cache.UrlDownloader;
import com.telteno.fspms.service.cache.UrlDownloaderImpl;
import com.telteno.fspms.service.counter.Counter;
import com.telteno.fspms.service.counter.CounterRepository;
import com.telteno.psp.service.su.LocalFileCache;
import com.telteno.psp.service.su.MultiSdkDbUpdater;
import com.telteno.psp.service.su.XmlDbUpdater;
import com.telteno.psp.service.su.XmlDbUpdaterSdk93;
import com.telteno.psp.service.su.downloading.FileDownloader;
import com.telteno.psp.service.su.downloading.VersionCheckingFileDownloader;
import com.telteno.psp.service.su.downloading.VersionCheckingStrategy93;

import java.net.URI;
import java.util.Collections;
import java.util.Optional;

import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

@Configuration
@Conditional(ForwardProxyCondition.class)
public class ForwardProxySpecificConfig {

    /**
     * The server URL comes from the guts2ServerUrl property, with a built-in default when it is
     * unset.
     */
    @Bean
    public Guts2UpdatesSource guts2UpdatesSource(
            @Value("${guts2ServerUrl:#{\"http://updates.example\"}}") String guts2ServerUrl,
            UserAgent userAgent) {

        // Calling a bean method inside a @Configuration class returns the container's singleton,
        // so the builder and the update source share one provider instance.
        CredentialsProvider credentialsProvider = credentialsProvider();
        HttpClientBuilder builder = ApacheHttpClientFactory.createPoolingHttpClient();
        builder.setUserAgent(userAgent.toString());
        builder.setDefaultCredentialsProvider(credentialsProvider);

        return Guts2UpdatesSource.updatesSource(URI.create(guts2ServerUrl), builder, credentialsProvider);
    }

    /**
     * The FileDownloader parameter name matches the xmlDbDownloaderV93 bean below, which Spring
     * falls back on when several FileDownloader beans exist.
     */
    @Bean
    public XmlDbUpdater xmlDbUpdater(
            FileDownloader xmlDbDownloaderV93,
            LocalFileCache localFileCacheV93,
            SoftwareUpdatesDbUpdateService softwareUpdatesDbUpdateService,
            ApplicationEventPublisher eventPublisher) {

        return new MultiSdkDbUpdater(
                Collections.singletonList(new XmlDbUpdaterSdk93(
                        xmlDbDownloaderV93, localFileCacheV93, softwareUpdatesDbUpdateService, eventPublisher)));
    }

    @Bean
    public FileDownloader xmlDbDownloaderV93(
            HttpClient swupDbHttpClient,
            CredentialsProvider credentialsProvider,
            Optional<ProxySetting> proxySetting) {

        // Spring injects an empty Optional when no ProxySetting bean is defined, so this bean
        // never fails for lack of one.
        return new VersionCheckingFileDownloader(
                swupDbHttpClient,
                proxySetting,
                credentialsProvider,
                VersionCheckingStrategy93.INSTANCE);
    }

    @Bean
    public HttpClient swupDbHttpClient(
            CredentialsProvider credentialsProvider,
            UserAgent userAgent) {

        // Uses a separate builder from the one in guts2UpdatesSource, set up with the same user
        // agent and credentials, and builds it into its own HttpClient bean.
        HttpClientBuilder builder = ApacheHttpClientFactory.createPoolingHttpClient();
        builder.setUserAgent(userAgent.toString());
        builder.setDefaultCredentialsProvider(credentialsProvider);

        return builder.build();
    }

    @Bean
    public CredentialsProvider credentialsProvider() {
        return ApacheHttpClientFactory.credentialsProvider();
    }

    @Bean
    public UrlDownloader swupUpdatesDownloader(WebClientFactory webClientFactory, CounterRepository counterRepository) {
        // Downloads directly through the swupInetClient supplier and adds the bytes to
        // SWUP_UPDATE_BYTES_DOWNLOADED_FROM_INTERNET.
        return new UrlDownloaderImpl(LoggerFactory.getLogger(UrlDownloaderImpl.class),
                webClientFactory::swupInetClient, counterRepository,
                Counter.SWUP_UPDATE_BYTES_DOWNLOADED_FROM_INTERNET);
    }

    @Bean
    public UrlDownloader reverseSwupUpdatesDownloader(
            WebClientFactory webClientFactory, URI upstreamServer, CounterRepository counterRepository) {

        // Adds to the same counter as the direct downloader, but takes its client from
        // swupUpstreamClient and is wrapped with the upstream server URI bean from
        // PolicyManagerProxyConfig.
        UrlDownloader downloader = new UrlDownloaderImpl(LoggerFactory.getLogger(UrlDownloaderImpl.class),
                webClientFactory::swupUpstreamClient, counterRepository,
                Counter.SWUP_UPDATE_BYTES_DOWNLOADED_FROM_INTERNET);

        return new SwupUpdateFromUpstreamDownloader(upstreamServer, downloader);
    }
}
