/*
 * Spring component that fetches the trusted-certificate list from the upstream Policy Manager and
 * wraps it, with a timestamp and the admin public key, in a TrustedCertificates value each time
 * get() is called. The DSA admin key is loaded once, in the constructor, from admin.pub under
 * dataPath, and one HttpClient built from createTrustAllHttpClient serves every request.
 * Certificate fetch failures of any kind become an empty byte array instead of an exception. The
 * public get and post methods send requests to paths resolved against the upstream URI and hand
 * the raw response to the caller.
 */
package com.telteno.fspms.proxy;

import com.telteno.common.http.client.ApacheHttpClientFactory;
import com.telteno.common.io.IOUtils;
import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.common.security.KeyLoadingException;
import com.telteno.common.security.SecurityUtils;
import com.telteno.common.security.SignatureAlgorithm;
import com.telteno.fspms.tools.host.TrustedCertificates;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.security.PublicKey;
import java.time.Clock;
import java.util.function.Supplier;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;

@Component
public final class TrustAllUpstreamPmClient implements Supplier<TrustedCertificates> {
    private static final Logger logger = LoggerFactory.getLogger(ClassExtensionsKt.thisClass());
    private final URI upstreamServer;
    private final PublicKey adminPub;
    private final Clock clock;
    private final HttpClient httpClient;

    /**
     * A missing or unreadable key file surfaces as a RuntimeException thrown from the constructor,
     * so the component cannot be created.
     */
    private static PublicKey loadAdminPub(Resource adminPub) {
        try {
            return SecurityUtils.loadPublicKey(SignatureAlgorithm.DSA, adminPub);
        } catch (KeyLoadingException e) {
            throw new RuntimeException("Error during loading admin.pub", e);
        }
    }

    public TrustAllUpstreamPmClient(URI upstreamServer, 
                                    @Value("file:${dataPath}/admin.pub") Resource adminPub,
                                    Clock clock) {
        this.upstreamServer = upstreamServer;
        this.adminPub = loadAdminPub(adminPub);
        this.clock = clock;
        this.httpClient = ApacheHttpClientFactory.createTrustAllHttpClient()
                .setUserAgent(PolicyManagerProxyConfig.PROXY_USER_AGENT.toString())
                .build();
    }

    @Override
    public TrustedCertificates get() {
        // Arguments are evaluated left to right, so the timestamp is taken after the HTTP request
        // has finished.
        return new TrustedCertificates(getContent(), clock.millis(), adminPub);
    }

    private byte[] getContent() {
        try {
            HttpResponse response = get("/fsms/fsmsh.dll?FSMSCommand=GetTrustedCertificateBodies");
            // Any status but 200 counts as no certificates; the entity is consumed first so the
            // connection is released back to the client.
            if (response.getStatusLine().getStatusCode() != HttpResponseStatus.OK.code()) {
                EntityUtils.consume(response.getEntity());
                return ArrayUtils.EMPTY_BYTE_ARRAY;
            }
            // A response with no body also yields an empty array.
            if (response.getEntity() == null) {
                return ArrayUtils.EMPTY_BYTE_ARRAY;
            }
            // The stream is read fully and closed, and a copy of the buffered bytes is returned.
            return IOUtils.readIntoMemoryAndClose(response.getEntity().getContent()).getBytesCopy();
        } catch (Exception e) {
            logger.error("Error while requesting trusted certificates:", e);
            return ArrayUtils.EMPTY_BYTE_ARRAY;
        }
    }

    /**
     * A path starting with "/" replaces the whole path of the upstream URI under URI.resolve
     * rules; the caller owns the response and must consume its entity to free the connection.
     */
    public HttpResponse get(String relativeUri) throws UncheckedIOException {
        try {
            return httpClient.execute(new HttpGet(upstreamServer.resolve(relativeUri)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public HttpResponse post(String relativeUri, byte[] body) throws UncheckedIOException {
        try {
            // The body goes out as application/octet-stream; I/O failures are rethrown unchecked,
            // as in get.
            HttpPost request = new HttpPost(upstreamServer.resolve(relativeUri));
            request.setEntity(new ByteArrayEntity(body, ContentType.APPLICATION_OCTET_STREAM));
            return httpClient.execute(request);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
