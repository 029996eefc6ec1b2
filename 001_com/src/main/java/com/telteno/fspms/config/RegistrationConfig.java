/*
 * Wires the registration side of the server into Spring: an HTTP client and a REST template for
 * talking to the corp-reg server, two token verifiers, and the loader, registrar, updater and
 * service that use them. System properties supply the server URL, the trust-all switch, the file
 * locations under dataPath and the statistics expiration period in hours. Data flows from the HTTP
 * client into the REST template, then into CorpRegRegistrar, RegistrationUpdater and finally
 * RegistrationService. Calls between bean methods here return the container's single instances, so
 * the service, registrar and loader share one registration verifier. Received bytes and request
 * counts from the client's connection pool go to Micrometer and are kept in the in-memory time
 * series storage.
 */
package com.telteno.fspms.config;

import com.telteno.common.db.init.versioning.DbInitializer;
import com.telteno.common.http.ProxySetting;
import com.telteno.common.http.UserAgent;
import com.telteno.common.http.client.ApacheHttpClientFactory;
import com.telteno.common.http.client.BasicHttpClientFactory;
import com.telteno.common.http.client.InstrumentedPoolingHttpClientConnectionManager;
import com.telteno.common.registration.TokenVerifier;
import com.telteno.common.registration.VerifierFactory;
import com.telteno.common.util.time.TimeSource;
import com.telteno.fspms.api.registration.RegistrationService;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.monitoring.TrafficTags;
import com.telteno.fspms.monitoring.storage.InMemoryTimeSeriesStorage;
import com.telteno.fspms.registration.CorpRegRegistrar;
import com.telteno.fspms.registration.RegistrationLoader;
import com.telteno.fspms.registration.RegistrationLoaderImpl;
import com.telteno.fspms.registration.RegistrationResponseErrorHandler;
import com.telteno.fspms.registration.RegistrationRestTemplate;
import com.telteno.fspms.registration.RegistrationServiceImpl;
import com.telteno.fspms.registration.RegistrationUpdater;
import com.telteno.fspms.statistics.collector.FspmCollector;
import com.google.common.annotations.VisibleForTesting;

import io.micrometer.core.instrument.Metrics;

import java.io.File;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.vfs2.FileSystemManager;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestOperations;
import org.springframework.web.client.RestTemplate;

@Configuration
public class RegistrationConfig {
    /**
     * One hour in milliseconds, 60 * 60 * 1000 = 3,600,000; the L suffixes keep the arithmetic in
     * long.
     */
    private static final long MILLIS_IN_HOUR = 60L * 60L * 1000L;
	
    /**
     * Optional lets the context start when no ProxySetting bean exists, since Spring then injects
     * an empty Optional; it is handed to RegistrationRestTemplate unchanged.
     */
    @Inject
    private Optional<ProxySetting> httpProxy;

    /**
     * The Elvis operator falls back to the default URL when the system property is absent; the
     * same value reaches the service, the registrar and the corpRegBaseUrl bean.
     */
    @Value("#{systemProperties ['corpRegServerUrl'] ?: 'https://corp-reg.example'}")
    private String corpRegServerUrl;
    /**
     * Defaults to false and is passed to ApacheHttpClientFactory.setTrustAll when the registration
     * HTTP client is built.
     */
    @Value("#{systemProperties ['corpRegTrustAll'] ?: false}")
    private boolean corpRegTrustAll;

    /**
     * Both file paths append a fixed name to the dataPath system property, so the statistics file
     * and the registration file sit in the same directory.
     */
    @Value("#{systemProperties ['dataPath']}/upstream-statistics.json")
    private File upstreamStatisticsFile;
    @Value("#{systemProperties ['dataPath']}/registration.json")
    private File registrationFile;

    /**
     * Expressed in hours with a default of 48; registrationUpdater converts it to milliseconds.
     */
    @Value("#{systemProperties ['upstreamStatisticsExpirationPeriod'] ?: '48'}")
    private int upstreamStatisticsExpirationPeriod;

    @Inject
    private DbOperations dbOperations;
    @Inject
    private TimeSource timeSource;

    @Inject
    private FileSystemManager fileSystemManager;

    @Inject
    private DbInitializer dbInitializer;

    @Inject
    private FspmCollector collector;

    @Inject
    private InMemoryTimeSeriesStorage timeSeriesStorage;

    public RegistrationConfig() {
    }

    /**
     * Presets only timeSource, which the verifier beans read; the other fields stay unset unless
     * something injects them.
     */
    @VisibleForTesting
    public RegistrationConfig(final TimeSource timeSource) {
        this.timeSource = timeSource;
    }

	/**
	 * The calls to evaluationTokenVerifier() and registrationTokenVerifier() go through the
	 * configuration proxy, so they return the container's singletons rather than new verifiers.
	 */
	@Bean
	public RegistrationService registrationService(final RegistrationUpdater registrationUpdater) {
		return new RegistrationServiceImpl(dbOperations, registrationUpdater, timeSource, evaluationTokenVerifier(), registrationTokenVerifier(), corpRegServerUrl);
	}

    @Bean
    public CorpRegRegistrar corpRegRegistrar(final RestOperations registrationRestOperations) {
        final CorpRegRegistrar corpRegRegistrar = new CorpRegRegistrar(dbOperations, registrationRestOperations, timeSource, registrationTokenVerifier());
        // The URL is set after construction, so the registrar already has it when the container
        // passes it to registrationUpdater.
        corpRegRegistrar.setCorpRegServerUrl(corpRegServerUrl);
        return corpRegRegistrar;
    }

	/**
	 * initMethod makes the container call load() right after creating this bean, so the
	 * registration file is read while the context starts.
	 */
	@Bean(initMethod = "load")
	public RegistrationLoader tokenLoader() {
		return new RegistrationLoaderImpl(dbOperations, registrationTokenVerifier(), fileSystemManager, registrationFile);
	}

    @Bean
    public RegistrationUpdater registrationUpdater(final CorpRegRegistrar corpRegRegistrar) {
        // The expiration is passed in milliseconds: with the default of 48 hours this is 48 *
        // 3,600,000 = 172,800,000. The int is widened to long before multiplying, so large hour
        // values do not overflow int.
        return new RegistrationUpdater(
                corpRegRegistrar,
                fileSystemManager,
                upstreamStatisticsFile,
                collector,
                dbInitializer,
                timeSource,
                upstreamStatisticsExpirationPeriod * MILLIS_IN_HOUR);
    }

    @Bean
    public RestOperations registrationRestOperations(final HttpClient registrationHttpClient,
    @Named("regCredentialsProvider")
    final CredentialsProvider credentialsProvider) {
        final RestTemplate restOperations = new RegistrationRestTemplate(registrationHttpClient, credentialsProvider, httpProxy);
        // Replaces the template's default converter list, so bodies are handled only as raw bytes
        // or as JSON through Jackson, tried in that order.
        restOperations.setMessageConverters(
                List.of(
                        new ByteArrayHttpMessageConverter(),
                        new MappingJackson2HttpMessageConverter()
                )
        );
        // Non-success responses are judged by RegistrationResponseErrorHandler instead of
        // RestTemplate's default handler.
        restOperations.setErrorHandler(new RegistrationResponseErrorHandler());
        return restOperations;
    }

    @Bean
    public CredentialsProvider regCredentialsProvider() {
        return ApacheHttpClientFactory.credentialsProvider();
    }

    @Bean
    public HttpClient registrationHttpClient(
    @Named("regCredentialsProvider")
    final CredentialsProvider credentialsProvider,
    final UserAgent userAgent) {
        // The instrumented pool is kept in a local so that the two counters below can read its
        // HTTP metrics and the client can be built on top of it.
        final InstrumentedPoolingHttpClientConnectionManager clientConnectionManager = ApacheHttpClientFactory.createInstrumentedConnectionManager();
        // Registers a function counter in the global Micrometer registry that reads the pool's
        // cumulative received bytes each time it is sampled, tagged as corp_reg cloud traffic, and
        // keeps its measurements in the in-memory storage.
        timeSeriesStorage.keepMeasurements(
                Metrics.globalRegistry.more().counter(
                        "traffic",
                        TrafficTags.fromCloudTags("corp_reg"),
                        clientConnectionManager,
                        value -> value.getHttpClientMetrics().getReceivedBytes()
                )
        );
        // Same mechanism for the pool's request count, under the name requests.
        timeSeriesStorage.keepMeasurements(
                Metrics.globalRegistry.more().counter(
                        "requests",
                        TrafficTags.requests("cloud", "corp_reg"),
                        clientConnectionManager,
                        value -> value.getHttpClientMetrics().getRequestCount()
                )
        );
        final HttpClientBuilder builder = ApacheHttpClientFactory.createHttpClient(clientConnectionManager);
        builder.setUserAgent(userAgent.toString());
        builder.setDefaultCredentialsProvider(credentialsProvider);

        ApacheHttpClientFactory.setTrustAll(builder, corpRegTrustAll);
        ApacheHttpClientFactory.setDnsResolutionLogger(builder, LoggerFactory.getLogger(RegistrationConfig.class));
        // The socket timeout is 60,000 ms, that is 60 seconds.
        BasicHttpClientFactory.setSocketTimeout(builder, 60_000);

        return builder.build();
    }

    /**
     * Built from timeSource; as a bean it exists once and is shared by the loader, the registrar
     * and the service.
     */
    @Bean
    public TokenVerifier registrationTokenVerifier() {
        return VerifierFactory.createRegistrationVerifier(timeSource);
    }

    @Bean
    public TokenVerifier evaluationTokenVerifier() {
        return VerifierFactory.createEvaluationVerifier(timeSource);
    }

    /**
     * Exposes the server URL as a String bean for other beans to inject.
     */
    @Bean
    public String corpRegBaseUrl() {
    	return corpRegServerUrl;
    }
}
