/*
 * HTTP client for the update server. It builds one CloseableHttpClient with redirects disabled, so
 * getArchive can read a 3xx reply itself and report the version the server points to. The
 * package-private methods used by the downloader each send one request under the base URL.
 * checkStatus maps each status to a normal result, NotFoundException, ResourceNotReadyException or
 * IOException. With a credentials provider, a route planner returns the proxy field, which
 * proxyUpdated events replace at run time, so later requests use the new proxy without rebuilding
 * the client. Headers and archives are written to a temporary or .part file and moved into place.
 */
package com.telteno.common.guts2.download;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telteno.common.guts2.exception.ResourceNotReadyException;
import com.telteno.common.guts2.exception.UpdateVersionExpiredException;
import com.telteno.common.guts2.updates.Archive;
import com.telteno.common.guts2.updates.UpdateVersion;
import com.telteno.common.http.HttpProxyUpdated;
import com.telteno.common.http.ProxySetting;
import com.telteno.common.util.NotFoundException;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.DefaultRoutePlanner;
import org.apache.http.impl.conn.DefaultSchemePortResolver;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.springframework.context.event.EventListener;

/**
 * Client of an update server (GUTS2 protocol), relative to its base URL:
 * <ul>
 * <li>POST "q": the latest versions, {"updates": [version, ...]}</li>
 * <li>GET "h;t=&lt;channel&gt;;v=&lt;version&gt;;c=&lt;cookie&gt;": the header of a version</li>
 * <li>GET "o;t=..;v=..;c=..[;pv=..;pc=..]": the download option {"guts2ar1": archive} of the
 * full archive, or of the diff from the local version pv/pc; a redirect to the options of
 * another version means that no diff from the local version is offered</li>
 * <li>GET "f/&lt;archive name&gt;": the archive, resumable with "Range: bytes=N-"</li>
 * </ul>
 * 404 means unknown, 503 not ready yet.
 */
public class Guts2UpdatesSource implements Closeable {

    /**
     * Key of the JSON object in the options reply that holds the archive's name and size.
     */
    private static final String ARCHIVE_OPTION = "guts2ar1";
    /**
     * Pulls channel, version and cookie from a redirect Location: for .../o;t=main;v=42;c=ab12 the
     * groups are main, 42 and ab12; the version must be decimal digits and the cookie word
     * characters.
     */
    private static final Pattern OPTIONS_LOCATION = Pattern.compile(".*o;t=([^;]+);v=(\\d+);c=(\\w+).*");

    private final ObjectMapper mapper = new ObjectMapper();
    private final String baseUrl;
    private final CloseableHttpClient httpClient;
    private final CredentialsProvider credentialsProvider;
    /**
     * Volatile because proxyUpdated writes it from the event thread while request threads read it
     * in the route planner; null makes the planner route directly.
     */
    private volatile HttpHost proxy;

    private Guts2UpdatesSource(final URI serverUri, final HttpClientBuilder builder, final CredentialsProvider credentialsProvider) {
        final String url = serverUri.toString();
        this.baseUrl = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        this.credentialsProvider = credentialsProvider;
        // Disabled on the caller's builder so 3xx replies reach getArchive and checkStatus instead
        // of being followed.
        builder.disableRedirectHandling();
        if (credentialsProvider != null) {
            // Only sources created with a credentials provider read the proxy field; a direct
            // source keeps the builder's own route planning.
            builder.setRoutePlanner(new DefaultRoutePlanner(DefaultSchemePortResolver.INSTANCE) {
                @Override
                protected HttpHost determineProxy(final HttpHost target, final HttpRequest request, final HttpContext context) {
                    return proxy;
                }
            });
        }
        this.httpClient = builder.build();
    }

    /**
     * A source connecting directly to the server.
     */
    public static Guts2UpdatesSource updatesSource(final URI serverUri, final HttpClientBuilder builder) {
        return new Guts2UpdatesSource(serverUri, builder, null);
    }

    /**
     * A source on the Internet that follows the HTTP proxy setting ({@link HttpProxyUpdated}); the
     * proxy credentials are put in the credentials provider used by the builder.
     */
    public static Guts2UpdatesSource updatesSource(final URI serverUri, final HttpClientBuilder builder,
                                                   final CredentialsProvider credentialsProvider) {
        // requireNonNull keeps this overload from silently producing a direct source, which would
        // ignore proxy events.
        return new Guts2UpdatesSource(serverUri, builder, Objects.requireNonNull(credentialsProvider));
    }

    public String getUpdatesUrl() {
        return baseUrl;
    }

    @EventListener
    public void proxyUpdated(final HttpProxyUpdated event) {
        // Direct sources ignore proxy settings.
        if (credentialsProvider == null) {
            return;
        }
        final ProxySetting setting = event.getProxySetting();
        // A null setting clears the proxy so later requests go direct; credentials stored earlier
        // stay in the provider.
        if (setting == null) {
            proxy = null;
            return;
        }
        // Credentials are scoped to the proxy's host and port, so the provider offers them only
        // for that proxy; a setting URI without a port gives -1 from getPort.
        final URI uri = URI.create(setting.getUri());
        if (setting.getUsername() != null) {
            credentialsProvider.setCredentials(new AuthScope(uri.getHost(), uri.getPort()),
                    new UsernamePasswordCredentials(setting.getUsername(), setting.getPassword()));
        }
        // Set after the credentials, so a request that picks up the new proxy already finds its
        // credentials registered.
        proxy = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
    }

    /**
     * Iterates the updates array of the reply; if the key is absent, path returns a missing node
     * and the loop adds nothing, so the result is an empty list, as it is for a 404.
     */
    List<UpdateVersion> getLatestVersions() throws IOException {
        try (CloseableHttpResponse response = execute(new HttpPost(baseUrl + "/q"), "update list")) {
            final List<UpdateVersion> versions = new ArrayList<>();
            for (final JsonNode version : mapper.readTree(EntityUtils.toString(response.getEntity())).path("updates")) {
                versions.add(mapper.treeToValue(version, UpdateVersion.class));
            }
            return versions;
        } catch (NotFoundException e) {
            // the server knows no versions yet
            return List.of();
        }
    }

    void downloadHeader(final UpdateVersion version, final Path target) throws IOException {
        // The header goes through a temporary file, so a failed transfer leaves any earlier
        // header.json in place.
        try (CloseableHttpResponse response = execute(new HttpGet(baseUrl + "/h" + versionParameters(version)), "header of " + version)) {
            writeAtomically(response.getEntity(), target);
        }
    }

    /**
     * The full archive of the version, or with a local version the diff from it.
     *
     * @throws UpdateVersionExpiredException if the server offers no diff from the local version
     */
    Archive getArchive(final UpdateVersion version, final UpdateVersion localVersion) throws IOException {
        // Without a local version only the target is named; with one, pv and pc add the base, e.g.
        // ;t=main;v=42;c=ab12;pv=40;pc=ff01.
        final String parameters = versionParameters(version)
                + (localVersion != null ? ";pv=" + localVersion.getVersion() + ";pc=" + localVersion.getCookie() : "");
        try (CloseableHttpResponse response = execute(new HttpGet(baseUrl + "/o" + parameters), "download options of " + version)) {
            final int status = response.getStatusLine().getStatusCode();
            // Reachable only because redirects are disabled and checkStatus lets 3xx pass. The
            // redirect names the version now offered, which becomes the latest version of the
            // exception. The expired version is the local one, or the requested one for a full
            // archive.
            if (status >= 300 && status < 400) {
                // The body is drained so the connection can be reused before throwing.
                EntityUtils.consume(response.getEntity());
                throw new UpdateVersionExpiredException(redirectedVersion(response, version), localVersion != null ? localVersion : version);
            }
            // A reply without the guts2ar1 key is an IOException, not an empty result.
            final JsonNode option = mapper.readTree(EntityUtils.toString(response.getEntity())).path(ARCHIVE_OPTION);
            if (option.isMissingNode()) {
                throw new IOException("No archive offered for " + version);
            }
            return mapper.treeToValue(option, Archive.class);
        }
    }

    /**
     * Downloads the archive, continuing an interrupted download of the same target.
     */
    void downloadArchive(final Archive archive, final Path target) throws IOException {
        // The .part file beside the target keeps partial data between calls: an archive for
        // .../diffs/40_x is collected in .../diffs/40_x.part.
        final Path part = target.resolveSibling(target.getFileName() + ".part");
        Files.createDirectories(target.getParent());
        // The part's size is the resume offset: with 1000 bytes already present the request asks
        // for bytes=1000-.
        final long existing = Files.exists(part) ? Files.size(part) : 0L;
        final HttpGet request = new HttpGet(baseUrl + "/f/" + archive.getName());
        if (existing > 0) {
            request.setHeader("Range", "bytes=" + existing + "-");
        }
        // Calls the client directly instead of execute because a 416 reply must be seen here
        // before checkStatus turns it into an IOException.
        try (CloseableHttpResponse response = httpClient.execute(request)) {
            final int status = response.getStatusLine().getStatusCode();
            // 416 means the stored part does not fit the server's archive. The part is deleted and
            // the recursive call starts from zero, sending no Range header since the part no
            // longer exists.
            if (status == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE) {
                EntityUtils.consume(response.getEntity());
                Files.delete(part);
                downloadArchive(archive, target);
                return;
            }
            checkStatus(response, "archive " + archive.getName());
            // Only 206 means the range was honoured; a 200 carries the whole archive, so the part
            // is truncated and rewritten instead of appended to.
            final boolean append = status == HttpStatus.SC_PARTIAL_CONTENT;
            try (InputStream in = response.getEntity().getContent();
                 OutputStream out = Files.newOutputStream(part, StandardOpenOption.CREATE,
                         append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING)) {
                in.transferTo(out);
            }
        }
        final long size = Files.size(part);
        // A size of zero or less in the option skips the check; on a mismatch the part is deleted
        // so the next call does not resume from bad data.
        if (archive.getSize() > 0 && size != archive.getSize()) {
            Files.delete(part);
            throw new IOException("Archive " + archive.getName() + " has " + size + " bytes instead of " + archive.getSize());
        }
        // The atomic move makes the target appear only once complete and replaces a target from an
        // earlier download.
        Files.move(part, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    @Override
    public void close() throws IOException {
        httpClient.close();
    }

    /**
     * Returns the response open for the caller's try-with-resources, but closes it itself when
     * checkStatus throws, because the caller never receives it then.
     */
    private CloseableHttpResponse execute(final HttpUriRequest request, final String what) throws IOException {
        final CloseableHttpResponse response = httpClient.execute(request);
        try {
            checkStatus(response, what);
            return response;
        } catch (RuntimeException | IOException e) {
            response.close();
            throw e;
        }
    }

    private static void checkStatus(final CloseableHttpResponse response, final String what) throws IOException {
        final int status = response.getStatusLine().getStatusCode();
        // All 2xx and 3xx pass except 202, which is grouped with 503 and 429 as a resource still
        // being prepared.
        if (status >= 200 && status < 400 && status != HttpStatus.SC_ACCEPTED) {
            return;
        }
        // The body is drained before any exception so the connection can return to the pool.
        EntityUtils.consume(response.getEntity());
        if (status == HttpStatus.SC_NOT_FOUND) {
            throw new NotFoundException("Update server has no " + what);
        }
        if (status == HttpStatus.SC_SERVICE_UNAVAILABLE || status == HttpStatus.SC_ACCEPTED || status == 429) {
            throw new ResourceNotReadyException("Update server is preparing " + what);
        }
        throw new IOException("Update server answered " + response.getStatusLine() + " for " + what);
    }

    private static String versionParameters(final UpdateVersion version) {
        return ";t=" + version.getName() + ";v=" + version.getVersion() + ";c=" + version.getCookie();
    }

    private static UpdateVersion redirectedVersion(final CloseableHttpResponse response, final UpdateVersion requested) throws IOException {
        final Header location = response.getFirstHeader("Location");
        // A missing Location and one not matching the options pattern both end in an IOException
        // that shows what was received.
        final Matcher matcher = location != null ? OPTIONS_LOCATION.matcher(location.getValue()) : null;
        if (matcher == null || !matcher.matches()) {
            throw new IOException("Unexpected redirect for " + requested + ": " + (location != null ? location.getValue() : "no location"));
        }
        return UpdateVersion.version(matcher.group(1), Long.parseLong(matcher.group(2)), matcher.group(3));
    }

    private static void writeAtomically(final HttpEntity entity, final Path target) throws IOException {
        Files.createDirectories(target.getParent());
        // The temporary file is created in the target's own folder so the atomic move stays on one
        // file system; its name starts with the target's, e.g. header.json123.tmp.
        final Path temporary = Files.createTempFile(target.getParent(), target.getFileName().toString(), ".tmp");
        try {
            try (InputStream in = entity.getContent()) {
                Files.copy(in, temporary, StandardCopyOption.REPLACE_EXISTING);
            }
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move the temporary no longer exists; after any failure it is
            // removed so no stray .tmp files remain.
            Files.deleteIfExists(temporary);
        }
    }
}
