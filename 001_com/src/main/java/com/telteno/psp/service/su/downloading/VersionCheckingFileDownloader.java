/*
 * Downloads a file over HTTP through a shared client, with fixed timeouts and an optional proxy
 * set up once in the constructor. The strategy does three jobs for each download: it sets the
 * headers that carry the local version, decides whether the answer means "unchanged", and reads
 * the new version from the response. A new file is written to the target only when the status is
 * 200 and the version differs from the local one. The response is released on every path.
 */
package com.telteno.psp.service.su.downloading;

import com.telteno.common.http.ProxySetting;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Optional;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.util.EntityUtils;

/**
 * Downloads over HTTP(S), optionally through a proxy, asking the server only for files newer than
 * the local version as the strategy defines it.
 */
public class VersionCheckingFileDownloader implements FileDownloader {
    /**
     * Used for connecting, for leasing a pooled connection and for waiting on socket reads.
     */
    private static final int TIMEOUT_MILLIS = 60_000;

    private final HttpClient httpClient;
    private final CredentialsProvider credentialsProvider;
    private final VersionCheckingStrategy strategy;
    private final RequestConfig requestConfig;

    /**
     * credentialsProvider may be null; the proxy credentials, if any, are added to it.
     */
    public VersionCheckingFileDownloader(HttpClient httpClient, Optional<ProxySetting> proxySetting,
                                         CredentialsProvider credentialsProvider, VersionCheckingStrategy strategy) {
        this.httpClient = httpClient;
        this.credentialsProvider = credentialsProvider;
        this.strategy = strategy;
        RequestConfig.Builder config = RequestConfig.custom()
                .setConnectTimeout(TIMEOUT_MILLIS)
                .setConnectionRequestTimeout(TIMEOUT_MILLIS)
                .setSocketTimeout(TIMEOUT_MILLIS);
        proxySetting.ifPresent(proxy -> {
            URI proxyUri = URI.create(proxy.getUri());
            // When the proxy URI has no port, getPort gives -1, which HttpHost treats as the
            // scheme's default port.
            config.setProxy(new HttpHost(proxyUri.getHost(), proxyUri.getPort(), proxyUri.getScheme()));
            // Proxy credentials are added only when there is both a provider to hold them and a
            // username. They are scoped to the proxy's host and port.
            if (credentialsProvider != null && proxy.getUsername() != null) {
                credentialsProvider.setCredentials(new AuthScope(proxyUri.getHost(), proxyUri.getPort()),
                        new UsernamePasswordCredentials(proxy.getUsername(), proxy.getPassword()));
            }
        });
        this.requestConfig = config.build();
    }

    @Override
    public String download(String url, String currentVersion, Path target) throws IOException {
        HttpGet request = new HttpGet(url);
        request.setConfig(requestConfig);
        strategy.prepareRequest(request, currentVersion);
        HttpClientContext context = HttpClientContext.create();
        // A fresh context per call keeps auth state from one download separate from the next.
        if (credentialsProvider != null) {
            context.setCredentialsProvider(credentialsProvider);
        }
        HttpResponse response = httpClient.execute(request, context);
        HttpEntity entity = response.getEntity();
        try {
            // An unchanged answer returns null before the status is checked, so a 304 is not an
            // error here.
            if (!strategy.isModified(response)) {
                return null;
            }
            int status = response.getStatusLine().getStatusCode();
            // Any other status than 200, or a response without a body, fails the download; nothing
            // is written to the target.
            if (status != HttpStatus.SC_OK || entity == null) {
                throw new IOException("Cannot download " + url + ": " + response.getStatusLine());
            }
            String version = strategy.getVersion(response);
            // A server ignoring the version check may still send the file we already have.
            if (version.equals(currentVersion)) {
                return null;
            }
            try (InputStream in = entity.getContent()) {
                // Overwrites the existing target in place.
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
            return version;
        } finally {
            // Runs on every exit, including both null returns and thrown errors, so the connection
            // goes back to the client.
            EntityUtils.consumeQuietly(entity);
            if (response instanceof AutoCloseable) {
                try {
                    ((AutoCloseable) response).close();
                } catch (Exception e) {
                    // the connection is released anyway once the entity is consumed
                }
            }
        }
    }
}
