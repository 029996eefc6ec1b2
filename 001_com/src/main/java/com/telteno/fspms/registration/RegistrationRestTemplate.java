/*
 * Keeps two proxy fields. pendingProxySetting is written by proxy update events. proxySetting is
 * adopted from the pending value at the start of each request. doExecute runs inside a
 * synchronized block: there it adopts a changed setting, registers proxy credentials when the
 * setting has a username, and executes the request. The inner request factory reads proxySetting
 * to build each request config from a copy of the client's own config. Results are logged with any
 * password in the proxy URI masked.
 */
package com.telteno.fspms.registration;

import com.telteno.common.http.HttpProxyUpdated;
import com.telteno.common.http.ProxySetting;
import com.telteno.common.http.client.ApacheHttpClientFactory;
import com.telteno.common.lang.ClassExtensionsKt;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;

import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.Configurable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RequestCallback;
import org.springframework.web.client.ResponseExtractor;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * If registration happens before HTTP proxy is configured, Internet connection may not be established. To fix this,
 * we build both Registration component and registration REST template early, but when the HTTP proxy is set up or
 * modified, we also modify the proxying of the Registration REST template, so we can register successfully when/if we
 * get Internet connection.
 */
public class RegistrationRestTemplate extends RestTemplate {

    private static final Logger logger = LoggerFactory.getLogger(ClassExtensionsKt.thisClass());

    private final RequestConfig requestConfig;
    private final CredentialsProvider credentialsProvider;
    /**
     * Setting read by the request factory; after the constructor, only doExecute replaces it.
     */
    private Optional<ProxySetting> proxySetting;
    /**
     * Latest setting from an HttpProxyUpdated event; volatile, so doExecute sees writes made on
     * the event thread.
     */
    private volatile Optional<ProxySetting> pendingProxySetting;

    public RegistrationRestTemplate(HttpClient httpClient, CredentialsProvider credentialsProvider,
                                    Optional<ProxySetting> proxySetting) {
        setRequestFactory(new RegistrationClientHttpRequestFactory(httpClient));
        this.credentialsProvider = credentialsProvider;
        // The client must implement Configurable or this cast throws ClassCastException; its
        // config is the base that each request copies.
        requestConfig = ((Configurable) httpClient).getConfig();
        // Credentials for the initial proxy are registered at once, and pending starts out equal,
        // so the first request does not register them again.
        this.proxySetting = getProxySetting(proxySetting);
        this.pendingProxySetting = proxySetting;
    }

    @Override
    protected <T> T doExecute(URI url, HttpMethod method, RequestCallback requestCallback,
                              ResponseExtractor<T> responseExtractor) throws RestClientException {
        T ret;
        synchronized (proxySetting) {
            // Reads the volatile field once, so the comparison and the assignment use the same
            // value.
            Optional<ProxySetting> setting = pendingProxySetting;
            // Optional.equals delegates to ProxySetting.equals, so credentials are registered
            // again only when the setting compares unequal.
            if (!proxySetting.equals(setting)) {
                proxySetting = getProxySetting(setting);
            }
            try {
                // The request factory builds each request config through createRequestConfig, so
                // this request uses the proxy that was just adopted.
                ret = super.doExecute(url, method, requestCallback, responseExtractor);
                logSuccess();
            } catch (RestClientException e) {
                logError(e);
                throw e;
            }
        }
        return ret;
    }

    private Optional<ProxySetting> getProxySetting(Optional<ProxySetting> setting) {
        // Only settings with a username add credentials, keyed by the proxy URI. A setting without
        // a username is still returned and used, just without authentication.
        setting.filter(http -> Objects.nonNull(http.getUsername()))
                .ifPresent(http -> ApacheHttpClientFactory.setCredentials(credentialsProvider, http.getUri(),
                        http.getUsername(), http.getPassword()));
        return setting;
    }

    private void logSuccess() {
        if (proxySetting.isPresent()) {
            logger.info("Connected to registration server successfully (via proxy \"{}\")",
                    obfuscatePasswordInUri(proxySetting.get().getUri()));
        } else {
            logger.info("Connected to registration server successfully (direct connection)");
        }
    }

    private void logError(Throwable e) {
        if (proxySetting.isPresent()) {
            logger.warn("Cannot connect to registration server (via proxy \"{}\"): {}",
                    obfuscatePasswordInUri(proxySetting.get().getUri()), e.getMessage());
        } else {
            logger.warn("Cannot connect to registration server (direct connection): {}", e.getMessage());
        }
    }

    private String obfuscatePasswordInUri(String uri) {
        return uri.replaceAll("(https?://[^:]*:)[^@]*(@.*)", "$1********$2");
    }

    @EventListener
    public void onApplicationEvent(HttpProxyUpdated event) {
        // Only records the setting. A null setting from the event becomes Optional.empty, which
        // the next request adopts and which adds no proxy to its config.
        pendingProxySetting = Optional.ofNullable(event.getProxySetting());
    }

    private final class RegistrationClientHttpRequestFactory extends HttpComponentsClientHttpRequestFactory {
        public RegistrationClientHttpRequestFactory(HttpClient httpClient) {
            super(httpClient);
        }

        @Override
        protected RequestConfig createRequestConfig(Object client) {
            // Reads the outer proxySetting, which doExecute updates under its lock before it
            // executes the request.
            return useProxyIfDefined(RegistrationRestTemplate.this.requestConfig,
                    RegistrationRestTemplate.this.proxySetting.orElse(null));
        }

        private RequestConfig useProxyIfDefined(RequestConfig requestConfig, ProxySetting httpProxy) {
            // Works on a copy so that the proxy is applied per request and the client's own config
            // is left unchanged.
            RequestConfig.Builder builder = RequestConfig.copy(requestConfig);
            if (httpProxy != null) {
                builder = ApacheHttpClientFactory.setProxy(builder, httpProxy);
            }
            return builder.build();
        }
    }
}
