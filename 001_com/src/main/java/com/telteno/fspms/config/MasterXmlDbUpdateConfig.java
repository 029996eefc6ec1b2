/*
 * Wires the updater for the XML database over HTTP. One pooled Apache HTTP client carries a
 * configured user agent and the named credentials provider. A version-checking downloader on that
 * client feeds an XmlDbUpdaterSdk93, which is exposed through a MultiSdkDbUpdater. Because both
 * the client and the downloader receive the same credentials provider bean, credentials added to
 * it apply to both.
 */
package com.telteno.fspms.config;

import com.telteno.common.http.ProxySetting;
import com.telteno.common.http.UserAgent;
import com.telteno.common.http.client.ApacheHttpClientFactory;
import com.telteno.fspms.api.su.SoftwareUpdatesDbUpdateService;
import com.telteno.psp.service.su.LocalFileCache;
import com.telteno.psp.service.su.MultiSdkDbUpdater;
import com.telteno.psp.service.su.XmlDbUpdater;
import com.telteno.psp.service.su.XmlDbUpdaterSdk93;
import com.telteno.psp.service.su.downloading.VersionCheckingFileDownloader;
import com.telteno.psp.service.su.downloading.VersionCheckingStrategy93;

import java.util.Collections;
import java.util.Optional;

import javax.inject.Named;

import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(CommonXmlDbUpdateConfig.class)
public class MasterXmlDbUpdateConfig {

    /**
     * Spring injects an empty Optional when no ProxySetting bean exists, so this bean can still be
     * built without a proxy configuration.
     */
    @Bean
    public XmlDbUpdater xmlDbUpdater(LocalFileCache localFileCacheV93,
                                     CloseableHttpClient httpClient,
                                     Optional<ProxySetting> proxySetting,
                                     @Named("xmlDbCredentialsProvider") CredentialsProvider credentialsProvider,
                                     SoftwareUpdatesDbUpdateService updateService,
                                     ApplicationEventPublisher eventPublisher) {
        // The downloader wraps the shared HTTP client and uses the VersionCheckingStrategy93
        // singleton to decide about each download.
        VersionCheckingFileDownloader fileDownloader93 = new VersionCheckingFileDownloader(httpClient, proxySetting, credentialsProvider, VersionCheckingStrategy93.INSTANCE);
        XmlDbUpdaterSdk93 xmlDbUpdaterSdk93 = new XmlDbUpdaterSdk93(fileDownloader93, localFileCacheV93, updateService, eventPublisher);
        // The multi-SDK updater receives an immutable list that holds exactly one updater.
        return new MultiSdkDbUpdater(Collections.singletonList(xmlDbUpdaterSdk93));
    }

    @Bean
    public CredentialsProvider xmlDbCredentialsProvider() {
        // Selected elsewhere by its "xmlDbCredentialsProvider" qualifier, so the client and the
        // updater get this same instance.
        return ApacheHttpClientFactory.credentialsProvider();
    }

    @Bean
    public CloseableHttpClient httpClient(@Named("xmlDbCredentialsProvider") CredentialsProvider credentialsProvider,
                                          UserAgent userAgent) {
        HttpClientBuilder builder = ApacheHttpClientFactory.createPoolingHttpClient();
        // The user agent header is the string form of the injected UserAgent bean.
        builder.setUserAgent(userAgent.toString());
        builder.setDefaultCredentialsProvider(credentialsProvider);
        return builder.build();
    }
}
