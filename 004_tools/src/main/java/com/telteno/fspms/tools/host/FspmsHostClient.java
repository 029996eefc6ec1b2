/*
 * Client for a management host's HTTP interface. Older operations go to /fsms/fsmsh.dll with an
 * FSMSCommand query built by createQueryString, while newer ones use REST-style paths; both reuse
 * only the scheme, user info, host and port of the configured URL. Every request passes through
 * execute, which hands the response to a BaseResponseHandler subclass and resends it each second
 * while the server answers 202 or 503. The URL-only constructor first fetches the server's public
 * key and certificate list over a separate connection. It then builds a pooled client that accepts
 * a server certificate only if that list accepts it. The client owns its HttpClient and closes it
 * in close.
 */
package com.telteno.fspms.tools.host;

import com.telteno.common.http.UserAgent;
import com.telteno.common.http.client.ApacheHttpClientFactory;
import com.telteno.common.http.client.BasicHttpClientFactory;
import com.telteno.common.io.ByteArray;
import com.telteno.common.io.CopyingInputStream;
import com.telteno.common.lang.CheckedExceptionWrapper;
import com.telteno.common.lang.ThreadUtils;
import com.telteno.common.security.SecurityUtils;
import com.telteno.common.security.SignatureAlgorithm;
import com.telteno.common.util.jar.FscSignedJarVerifier;
import com.telteno.common.util.jar.JarVerificationException;
import com.telteno.common.util.jar.JarVerifier;
import com.telteno.common.util.jar.UnsignedJarException;
import com.telteno.commons.java.util.version.FscVersion;
import com.telteno.fspm.policy.file.PolicyFileCollector;
import com.telteno.fspm.policy.file.PolicyFileParsingException;
import com.telteno.fspm.policy.file.PolicyFileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FspmsHostClient implements AutoCloseable {

    /**
     * Built from the class name and its version. It is sent as User-Agent by the bootstrap client
     * and, through the URL-only constructor, by the main client.
     */
    public static final String DEFAULT_USER_AGENT = UserAgent.userAgent(FspmsHostClient.class.getSimpleName(), FscVersion.versionOf(FspmsHostClient.class));
    private final URI pmsHostInterfaceUrl;
    private final CloseableHttpClient httpClient;
    /**
     * Not final, so setLogger can replace it; handlers are created per request with the logger
     * current at that moment, so a replacement affects later requests.
     */
    private Logger logger = LoggerFactory.getLogger(FspmsHostClient.class);

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    private static CloseableHttpClient createHttpClient(Predicate<byte[]> certificatePredicate, String userAgent) {
        // A stalled socket read fails after 10 minutes. Hostname verification is switched off, so
        // the certificate predicate alone decides whether a server certificate is accepted.
        HttpClientBuilder hcb = ApacheHttpClientFactory.createPoolingHttpClient().setUserAgent(userAgent);
        BasicHttpClientFactory.setSocketTimeout(hcb, (int) TimeUnit.MINUTES.toMillis(10));
        ApacheHttpClientFactory.setCustomTrustStrategyAndHostnameVerifier(hcb, trustStrategy(certificatePredicate), NoopHostnameVerifier.INSTANCE);
        return hcb.build();
    }

    private static Predicate<byte[]> getTrustedCertificatesAndPublicKeyFromServer(String url) {
        // The certificate list used to check the server is itself fetched over this connection, so
        // this client is built with createTrustAllHttpClient. Try-with-resources closes it once
        // the list is read.
        CloseableHttpClient trustAllHttpClient = ApacheHttpClientFactory.createTrustAllHttpClient().setUserAgent(DEFAULT_USER_AGENT).build();
        try {
            try (FspmsHostClient fspmsHostClient = new FspmsHostClient(url, trustAllHttpClient)) {
                PublicKey publicKey = fspmsHostClient.getPublicKey();
                TrustedCertificates trustedCertificates = fspmsHostClient.getTrustedCertificates(publicKey);
                // The returned predicate stays bound to this TrustedCertificates instance after
                // the bootstrap client has been closed.
                return trustedCertificates::isTrusted;
            }
        } catch (IOException e) {
            // Checked failures are rethrown unchecked so the calling constructor can declare no
            // exceptions.
            throw new UncheckedIOException(e);
        } catch (InvalidKeySpecException e) {
            throw new RuntimeException(e);
        }
    }

    private static TrustStrategy trustStrategy(Predicate<byte[]> certificatePredicate) {
        return (chain, authType) -> {
            // Only the first chain element, the server's own certificate, is tested, by its
            // encoded bytes. Returning true makes HttpClient accept the chain without consulting
            // the default trust managers, while throwing aborts the handshake.
            if (certificatePredicate.test(chain[0].getEncoded())) {
                return true;
            } else {
                throw new CertificateException("Certificate is not trusted");
            }
        };
    }

    /**
     * Sends GetPublicKey and GetTrustedCertificateBodies before returning, and throws an unchecked
     * exception if either fails.
     */
    public FspmsHostClient(String url) {
        this(url, getTrustedCertificatesAndPublicKeyFromServer(url), DEFAULT_USER_AGENT);
    }

    public FspmsHostClient(String url, Predicate<byte[]> certificatePredicate, String userAgent) {
        this(url, createHttpClient(certificatePredicate, userAgent));
    }

    /**
     * Takes ownership of httpClient, which close() closes. A URL that URI.create cannot parse
     * throws IllegalArgumentException.
     */
    public FspmsHostClient(String url, CloseableHttpClient httpClient) {
        this.pmsHostInterfaceUrl = URI.create(url);
        this.httpClient = httpClient;
    }

    public String getVersion() throws IOException {
        // The -1 never reaches the server, because createQueryString adds Type only for
        // UploadPackage and GetPackage; the query is just FSMSCommand=GetVersion.
        return executeAndReturnResponseAsString(new HttpGet(createLegacyUri("GetVersion", -1, null)));
    }

    public PublicKey getPublicKey() throws IOException, InvalidKeySpecException {
        ByteArray keyBytes = getPublicKeyBytes();
        // The raw key bytes are decoded for the DSA algorithm; a decoding failure surfaces as
        // InvalidKeySpecException.
        return SecurityUtils.decodePublicKey(SignatureAlgorithm.DSA, keyBytes.getBytesCopy());
    }

    public ByteArray getPublicKeyBytes() throws IOException {
        return executeAndReturnResponseAsByteArray(new HttpGet(createLegacyUri("GetPublicKey", -1, null)), false);
    }

    public TrustedCertificates getTrustedCertificates(PublicKey publicKey) throws IOException {
        ByteArray certBytes = executeAndReturnResponseAsByteArray(new HttpGet(createLegacyUri("GetTrustedCertificateBodies", -1, null)), false);
        // The certificate bytes are paired with the current time and the key passed in; acceptance
        // of a certificate is decided later by TrustedCertificates.isTrusted.
        return new TrustedCertificates(certBytes.getBytesCopy(), System.currentTimeMillis(), publicKey);
    }

    /**
     * The upload methods differ only in the Type code passed to UploadPackage; some return the
     * server's text reply and the others discard it.
     */
    public void uploadStatus(InputStream in, String... identities) throws IOException {
        uploadPackage(in, 5, identities);
    }

    public void uploadDisStatus(InputStream in, String identityToken) throws IOException {
        // Unlike the package uploads, this posts to a fixed REST path and authenticates with a
        // bearer token rather than Identity query parameters.
        doPost(in, createUri("/dis/v1/tenant/478444/topic/status/contentformat/psb-status-message-v1", null), identityToken);
    }

    public void uploadAutoreg(InputStream in, String... identities) throws IOException {
        uploadPackage(in, 13, identities);
    }

    public String uploadAlert(InputStream in, String... identities) throws IOException {
        return uploadPackage(in, 6, identities);
    }

    public String uploadScanningReport(InputStream in, String... identities) throws IOException {
        return uploadPackage(in, 7, identities);
    }

    public void uploadAppReport(InputStream in, String... identities) throws IOException {
        uploadPackage(in, 54, identities);
    }

    /**
     * Example: type 5 with identities "a" and "b" posts to
     * /fsms/fsmsh.dll?FSMSCommand=UploadPackage&Type=5&Identity0=a&Identity1=b and returns the
     * reply decoded as ASCII.
     */
    private String uploadPackage(InputStream in, int type, String... identities) throws IOException {
        return doPost(in, createLegacyUri("UploadPackage", type, null, identities));
    }

    public void validateInstallationUuid(InputStream in) throws IOException {
        doPost(in, createLegacyUri("ValidateInstallationUuid", -1, null));
    }

    public void reportInstallationResult(InputStream in) throws IOException {
        doPost(in, createLegacyUri("ReportInstallationResult", -1, null));
    }

    public String doPost(InputStream in, URI uri) throws IOException {
        return doPost(in, uri, null);
    }

    public String doPost(InputStream in, URI uri, String identityToken) throws IOException {
        HttpPost httpPost = new HttpPost(uri);
        // A null token sends no Authorization header.
        if(identityToken != null) {
            httpPost.setHeader("Authorization", "Bearer " + identityToken);
        }
        // Length -1 marks the size as unknown. BufferedHttpEntity reads the whole stream into
        // memory up front, which makes the body repeatable so execute can resend it on a 202 or
        // 503 retry.
        InputStreamEntity entity = new InputStreamEntity(in, -1);
        entity.setContentType(ContentType.APPLICATION_FORM_URLENCODED.getMimeType());
        httpPost.setEntity(new BufferedHttpEntity(entity));
        return executeAndReturnResponseAsString(httpPost);
    }

    public void doGet(URI uri) throws IOException {
        HttpGet httpGet = new HttpGet(uri);
        // The body is read into a ByteArray and dropped; only a failing status, as an exception,
        // reaches the caller.
        executeAndReturnResponseAsByteArray(httpGet, false);
    }

    public PolicyFileCollector downloadPolicyAndParse(String counter, PublicKey publicKey, String... identities) throws IOException, SignatureException, PolicyFileParsingException {
        ByteArray policyFileContent = downloadPolicy(counter, identities);
        // Null content means the server answered 304 Not Modified, which yields an empty collector
        // instead of a parsed one.
        if (policyFileContent == null) {
            return new PolicyFileCollector();
        } else {
            return parsePolicyFile(policyFileContent, publicKey);
        }
    }

    public ByteArray downloadPolicy(String counter, String... identities) throws IOException {
        return downloadPolicy(counter, new ByteArray(), identities);
    }

    /**
     * Returns null instead of outputContent when the server answers 304; other non-200 statuses
     * propagate as HttpResponseException.
     */
    public <T extends OutputStream> T downloadPolicy(String counter, T outputContent, String... identities) throws IOException {
        try {
            URI uri = createLegacyUri("GetPackage", 4, null, identities);
            if (counter != null) {
                // The counter is appended to the built query, e.g.
                // FSMSCommand=GetPackage&Type=4&Identity0=a&Counter=17. Rebuilding through
                // createUri quotes again any characters that getQuery decoded.
                uri = createUri(uri.getPath(), uri.getQuery() + "&Counter=" + counter);
            }
            HttpGet httpGet = new HttpGet(uri);
            T resultContent = execute(httpGet, outputContent, false);
            return resultContent;
        } catch (HttpResponseException e) {
            if (e.getStatusCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                return null;
            }
            throw e;
        }
    }

    private PolicyFileCollector parsePolicyFile(ByteArray content, PublicKey publicKey) throws PolicyFileParsingException, SignatureException, IOException {
        PolicyFileCollector policyFileCollector = PolicyFileUtils.parsePolicyFile(content.getInputStream());
        // With a null key the policy is parsed but its signature is not checked.
        if (publicKey != null) {
            PolicyFileUtils.checkPolicyFileSignature(policyFileCollector.getSignature(), content, publicKey);
        }
        return policyFileCollector;
    }

    /**
     * Writes the package into out without checking its signature.
     */
    public void downloadInstallationPackage(long id, OutputStream out) throws IOException {
        HttpUriRequest request = createInstallationPackageRequest(id);
        execute(request, out, false);
    }

    public void downloadInstallationPackageAndVerify(long id, OutputStream out, PublicKey publicKey) throws JarVerificationException, IOException {
        HttpUriRequest request = createInstallationPackageRequest(id);
        downloadInstallationPackageAndVerify(request, out, publicKey);
    }

    public void downloadInstallationPackageFromLegacyEndpointAndVerify(String fileName, OutputStream out, PublicKey publicKey) throws JarVerificationException, IOException {
        HttpUriRequest request = createLegacyInstallationPackageRequest(fileName);
        downloadInstallationPackageAndVerify(request, out, publicKey);
    }

    private void downloadInstallationPackageAndVerify(HttpUriRequest request, OutputStream out, PublicKey publicKey) throws JarVerificationException, IOException {
        try {
            // getResult may throw only IOException, so the checked JarVerificationException is
            // carried out of HttpClient inside CheckedExceptionWrapper. The retry loop in execute
            // catches only HttpResponseException, so a failed verification is never retried.
            execute(request, new BaseResponseHandler<Void>(logger, false) {
                @Override
                protected Void getResult(HttpResponse ignored, HttpEntity entity) throws IOException {
                    try {
                        InputStream in = new CopyingInputStream(entity.getContent(), out);
                        JarVerifier jarVerifier = new FscSignedJarVerifier(in, "admin", publicKey, false);
                        jarVerifier.verifySignature();
                        return null;
                    } catch (JarVerificationException e) {
                        throw new CheckedExceptionWrapper(e);
                    }
                }
            });
        } catch (CheckedExceptionWrapper e) {
            // The wrapper is tested for UnsignedJarException first, then JarVerificationException;
            // if neither is rethrown, the wrapper itself propagates.
            e.rethrowIfIs(UnsignedJarException.class);
            e.rethrowIfIs(JarVerificationException.class);
            throw e;
        }
    }

    private HttpGet createInstallationPackageRequest(long id) {
        return new HttpGet(createUri("/installation/operation/" + id, null));
    }

    private HttpGet createLegacyInstallationPackageRequest(String fileName) {
        // Example query: FSMSCommand=GetPackage&Type=3&FileName=f.jar.
        return new HttpGet(createLegacyUri("GetPackage", 3, fileName));
    }

    public boolean installationPackageExists(long id) throws IOException {
        return installationPackageExists(new HttpHead(createUri("/installation/operation/" + id, null)));
    }

    public boolean installationPackageExistsOnLegacyEndpoint(String fileName) throws IOException {
        return installationPackageExists(new HttpHead(createLegacyUri("GetPackage", 3, fileName)));
    }

    private boolean installationPackageExists(HttpUriRequest request) throws IOException {
        // handleHttpStatus is overridden to do nothing, so every status reaches getResult: 404
        // yields false and any other status, including errors, yields true. Because no
        // HttpResponseException is raised, execute never retries 202 or 503 here.
        return execute(request, new BaseResponseHandler<Boolean>(logger, false) {
            @Override
            protected void handleHttpStatus(int status, String reason) {
            }

            protected Boolean getResult(HttpResponse response, HttpEntity entity) {
                return response.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_NOT_FOUND;
            }
        });
    }

    private URI createLegacyUri(String fsmsCommand, int type, String fileName, String... identities) {
        // All legacy commands share one endpoint path; the command and its parameters travel only
        // in the query.
        return createUri("/fsms/fsmsh.dll", createQueryString(fsmsCommand, type, fileName, identities));
    }

    private String createQueryString(String fsmsCommand, int type, String fileName, String[] identities) {
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("FSMSCommand=").append(fsmsCommand);
        if (commandRequiresType(fsmsCommand)) {
            queryBuilder.append("&Type=").append(type);
        }
        int i = 0;
        for (String identity : identities) {
            // Identities are numbered from zero in argument order (Identity0, Identity1, ...).
            // Values are not escaped here, but the multi-argument URI constructor in createUri
            // quotes characters that are illegal in a query.
            queryBuilder.append("&Identity").append(i++).append('=').append(identity);
        }
        if (fileName != null) {
            queryBuilder.append("&FileName=").append(fileName);
        }
        return queryBuilder.toString();
    }

    private boolean commandRequiresType(String fsmsCommand) {
        return fsmsCommand.equals("UploadPackage") || fsmsCommand.equals("GetPackage");
    }

    private URI createUri(String path, String query) {
        try {
            return new URI(
                    pmsHostInterfaceUrl.getScheme(),
                    pmsHostInterfaceUrl.getUserInfo(),
                    pmsHostInterfaceUrl.getHost(),
                    pmsHostInterfaceUrl.getPort(),
                    path,
                    query,
                    null
            );
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    private String executeAndReturnResponseAsString(HttpUriRequest request) throws IOException {
        return executeAndReturnResponseAsString(request, true);
    }

    private String executeAndReturnResponseAsString(HttpUriRequest request, boolean responseIsShortText) throws IOException {
        // The body is decoded as ASCII. The short-text flag makes BaseResponseHandler log the body
        // when info logging is on.
        return executeAndReturnResponseAsByteArray(request, responseIsShortText).toAsciiString();
    }

    private ByteArray executeAndReturnResponseAsByteArray(HttpUriRequest request, boolean responseIsShortText) throws IOException {
        return execute(request, new ByteArray(), responseIsShortText);
    }

    private <T extends OutputStream> T execute(HttpUriRequest request, T out, boolean responseIsShortText) throws IOException {
        return execute(request, new OutputStreamResponseHandler<>(logger, out, responseIsShortText));
    }

    /**
     * Loops without a limit: a 202 or 503 raised as HttpResponseException causes a one-second
     * pause and a resend of the same request, while any other status or exception ends the loop.
     * BaseResponseHandler checks the status before getResult, so a refused response leaves nothing
     * in the output that a retry would duplicate.
     */
    private <T> T execute(HttpUriRequest request, ResponseHandler<T> responseHandler) throws IOException {
        while (true) {
            if (logger.isInfoEnabled()) {
                logger.info("Sending {} request: {}", request.getMethod(), request.getRequestLine().getUri());
            }
            try {
                return httpClient.execute(request, responseHandler);
            } catch (HttpResponseException e) {
                if (e.getStatusCode() != HttpURLConnection.HTTP_ACCEPTED &&
                        e.getStatusCode() != HttpURLConnection.HTTP_UNAVAILABLE) {
                    throw e;
                }
                ThreadUtils.sleepWithoutInterruption(1000);
            }
        }
    }

    @Override
    public void close() {
        // Failures while closing are swallowed, so close never throws.
        try {
            httpClient.close();
        } catch (IOException e) {
            // ignore
        }
    }
}
