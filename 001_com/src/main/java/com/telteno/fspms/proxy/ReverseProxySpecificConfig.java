/*
 * Spring configuration, active only when ReverseProxyCondition matches, that builds the beans a
 * reverse proxy uses to talk to its upstream server, all derived from the injected upstream URI.
 * It exposes a GUTS2 update source, an SWUP database updater, an Apache HttpClient and an SWUP
 * update downloader. The HttpClient bean is injected by parameter name into xmlDbDownloaderV93,
 * which feeds the updater. The GUTS2 source and that client both start from upstreamHttpClient,
 * which makes a new builder and trust manager on each call, so they do not share a connection
 * pool.
 */
package com.telteno.fspms.proxy;

import com.telteno.common.guts2.download.Guts2UpdatesSource;
import com.telteno.common.http.UserAgent;
import com.telteno.common.http.client.ApacheHttpClientFactory;
import com.telteno.fspms.api.su.SoftwareUpdatesDbUpdateService;
import com.telteno.fspms.config.WebClientFactory;
import com.telteno.fspms.https.TrustedCertificatesService;
import com.telteno.fspms.proxy.swup.SwupUpdateFromUpstreamDownloader;
import com.telteno.fspms.service.cache.UrlDownloader;
import com.telteno.fspms.service.cache.UrlDownloaderImpl;
import com.telteno.fspms.service.counter.Counter;
import com.telteno.fspms.service.counter.CounterRepository;
import com.telteno.psp.service.su.FileVersionStore;
import com.telteno.psp.service.su.LocalFileCache;
import com.telteno.psp.service.su.MultiSdkDbUpdater;
import com.telteno.psp.service.su.XmlDbUpdater;
import com.telteno.psp.service.su.XmlDbUpdaterSdk93;
import com.telteno.psp.service.su.downloading.FileDownloader;
import com.telteno.psp.service.su.downloading.RedirectingFileDownloader;
import com.telteno.psp.service.su.downloading.VersionCheckingFileDownloader;
import com.telteno.psp.service.su.downloading.VersionCheckingStrategy93;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Optional;
import java.util.function.Function;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

/**
 * Beans related to reverse-proxy sub-mode.
 */
@Configuration
@Conditional(ReverseProxyCondition.class)
public class ReverseProxySpecificConfig {

    /**
     * Used to initiate download of file from upstream PM
     */
    @Bean
    public Guts2UpdatesSource guts2UpdatesSource(URI upstreamServer, UserAgent userAgent,
                                                 TrustedCertificatesService trustedCertificatesService) {
        try {
            // Keeps only scheme, host and port and replaces path, query and fragment, so an https
            // upstream on port 8443 with any path becomes the same scheme, host and port with path
            // /guts2; if the upstream has no explicit port, getPort gives -1 and the constructor
            // leaves the port out.
            URI guts2Server = new URI(
                    upstreamServer.getScheme(),
                    null,
                    upstreamServer.getHost(),
                    upstreamServer.getPort(),
                    "/guts2",
                    null,
                    null);
            // The builder is handed over unbuilt, with the user agent already set, so
            // Guts2UpdatesSource builds its own client from it.
            HttpClientBuilder httpClientBuilder = upstreamHttpClient(trustedCertificatesService)
                    .setUserAgent(userAgent.toString());
            return Guts2UpdatesSource.updatesSource(guts2Server, httpClientBuilder);
        } catch (URISyntaxException use) {
            // Wrapping the checked exception in an unchecked one makes bean creation, and so
            // context startup, fail.
            throw new RuntimeException("Invalid upstream server URI", use);
        }
    }

    /**
     * Used to check for SWUP database update from upstream PM
     */
    @Bean
    public XmlDbUpdater xmlDbUpdater(
                        FileDownloader xmlDbDownloaderV93,
                        LocalFileCache localFileCacheV93,
                        SoftwareUpdatesDbUpdateService softwareUpdatesDbUpdateService,
                        ApplicationEventPublisher eventPublisher) {
        // The multi-SDK updater gets a one-element immutable list, so the 9.3 format is the only
        // one it checks.
        return new MultiSdkDbUpdater(Collections.singletonList(
                new XmlDbUpdaterSdk93(
                        xmlDbDownloaderV93, localFileCacheV93, softwareUpdatesDbUpdateService, eventPublisher
                )));
    }

    /**
     * Requests SWUP database files from the upstream server.
     */
    @Bean
    public FileDownloader xmlDbDownloaderV93(HttpClient upstreamServerHttpClient, URI upstreamServer) {
        FileDownloader downloader = new VersionCheckingFileDownloader(
                upstreamServerHttpClient, Optional.empty() /*versionsFilePath*/, null, VersionCheckingStrategy93.INSTANCE);
        // the partner manifest is fetched from the upstream server's SWUP database path
        Function<FileVersionStore.SoftwareUpdaterFile, String> urlRedirection = softwareUpdaterFile -> String.format(
                "%s://%s:%d/swup/db/v93/%s", upstreamServer.getScheme(), upstreamServer.getHost(), upstreamServer.getPort(), softwareUpdaterFile.getFileName());
        // Of the SWUP files, only the partner manifest is given a redirect here; its target is
        // built by urlRedirection, so an https upstream on port 443 maps it to https, same host,
        // port 443, path /swup/db/v93/ plus the manifest file name.
        RedirectingFileDownloader wrapper = new RedirectingFileDownloader(downloader);
        wrapper.redirectFile(
                FileVersionStore.SoftwareUpdaterFile.PARTNER_MANIFEST.getFileName(),
                urlRedirection.apply(FileVersionStore.SoftwareUpdaterFile.PARTNER_MANIFEST));
        return wrapper;
    }

    /**
     * Client for requests to the upstream server; it shares the trust rules of upstreamHttpClient
     * and sends the product user agent.
     */
    @Bean
    public HttpClient upstreamServerHttpClient(UserAgent userAgent, TrustedCertificatesService trustedCertificatesService) {
        return upstreamHttpClient(trustedCertificatesService)
                .setUserAgent(userAgent.toString())
                .build();
    }

    /**
     * Trusts the upstream server as the upstream SSL context does: by the trusted certificate list,
     * without a host name check.
     */
    private static HttpClientBuilder upstreamHttpClient(TrustedCertificatesService trustedCertificatesService) {
        ProxyTrustManager trustManager = new ProxyTrustManager(trustedCertificatesService);
        HttpClientBuilder builder = ApacheHttpClientFactory.createPoolingHttpClient();
        // checkServerTrusted throws when the chain is not accepted, which aborts the TLS
        // handshake; when it returns, true tells Apache HttpClient to accept the chain without
        // consulting the default trust manager.
        ApacheHttpClientFactory.setCustomTrustStrategyAndHostnameVerifier(builder, (chain, authType) -> {
            trustManager.checkServerTrusted(chain, authType);
            return true;
        }, NoopHostnameVerifier.INSTANCE);
        return builder;
    }

    /**
     * Downloads SWUP updates through the upstream server; bytes fetched are counted under the SWUP
     * internet-download counter in the counter repository.
     */
    @Bean
    public UrlDownloader swupUpdatesDownloader(
            WebClientFactory webClientFactory,
            URI upstreamServer,
            CounterRepository counterRepository) {
        // The client is passed as a method reference, so UrlDownloaderImpl gets it from the
        // WebClientFactory rather than holding one built here.
        UrlDownloader downloader = new UrlDownloaderImpl(
                LoggerFactory.getLogger(UrlDownloaderImpl.class),
                webClientFactory::swupUpstreamClient,
                counterRepository,
                Counter.SWUP_UPDATE_BYTES_DOWNLOADED_FROM_INTERNET);
        // The plain downloader is wrapped together with the upstream URI, so update requests go
        // through SwupUpdateFromUpstreamDownloader.
        return new SwupUpdateFromUpstreamDownloader(upstreamServer, downloader);
    }

}
