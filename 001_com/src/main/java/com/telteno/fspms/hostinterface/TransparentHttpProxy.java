/*
 * Forwards incoming requests to another server through WebClient and returns the server's reply as
 * a ResponseEntity. destinationUriGenerator computes the destination from the incoming URI, and
 * the WebClient is taken from the supplier anew on each call. Request headers are copied minus a
 * removal set, then the setUserAgent and setForwarded hooks may adjust them, and any request body
 * is streamed through as DataBuffers. Replies keep the target's status code, have their headers
 * filtered by a larger set, and carry either the raw byte stream or, for the no-response-body
 * variant, the body read as a String.
 */
package com.telteno.fspms.hostinterface;

import com.telteno.common.lang.StringUtils;
import com.google.common.collect.ImmutableSet;

import java.net.URI;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.web.reactive.function.BodyExtractors;
import org.springframework.web.reactive.function.client.ClientResponse;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Implements common functionality needed for building any
 * 'transparent' proxy that passes all request and response
 * fields between client and server verbatim (except fields
 * that are 'hop-by-hop' and need to be removed by proxy).
 */
public class TransparentHttpProxy {
    private final Supplier<WebClient> webClientSupplier;
    /**
     * Maps the incoming request URI to the URI the request is sent to.
     */
    private final Function<URI, URI> destinationUriGenerator;

    public TransparentHttpProxy(final Supplier<WebClient> webClientSupplier,
                                final Function<URI, URI> destinationUriGenerator) {
        this.webClientSupplier = webClientSupplier;
        this.destinationUriGenerator = destinationUriGenerator;
    }

    /**
     * Sends a GET without a body and passes the reply body on as a DataBuffer stream.
     */
    protected Mono<ResponseEntity<Flux<DataBuffer>>> proxyGetRequest(final ServerHttpRequest request) {
        return webClientSupplier.get().get()
                .uri(destinationUriGenerator.apply(request.getURI()))
                .headers(headers -> copyRequestHeaders(request, headers))
                .exchange()
                .map(toResponseEntity());
    }

    protected Mono<ResponseEntity<Flux<DataBuffer>>> proxyPostRequest(final ServerHttpRequest request) {
        return proxyRequestWithBody(request, webClientSupplier.get().post());
    }

    /**
     * Like proxyPostRequest, except that the reply body is read into a single String.
     */
    protected Mono<ResponseEntity<Mono<String>>> proxyPostRequestWithNoResponseBody(final ServerHttpRequest request) {
        return proxyRequestWithMessageBody(request, webClientSupplier.get().post());
    }

    protected Mono<ResponseEntity<Flux<DataBuffer>>> proxyPatchRequest(final ServerHttpRequest request) {
        return proxyRequestWithBody(request, webClientSupplier.get().patch());
    }

    protected Mono<ResponseEntity<Flux<DataBuffer>>> proxyPutRequest(final ServerHttpRequest request) {
        return proxyRequestWithBody(request, webClientSupplier.get().put());
    }

    /**
     * Shared by POST, PATCH and PUT: the incoming body is passed on as a stream of DataBuffers
     * rather than being read first.
     */
    private Mono<ResponseEntity<Flux<DataBuffer>>> proxyRequestWithBody(final ServerHttpRequest request,
                                                                        final WebClient.RequestBodyUriSpec spec) {
        return spec.uri(destinationUriGenerator.apply(request.getURI()))
                .headers(headers -> copyRequestHeaders(request, headers))
                .body(request.getBody(), DataBuffer.class)
                .exchange()
                .map(toResponseEntity());
    }

    private Mono<ResponseEntity<Mono<String>>> proxyRequestWithMessageBody(final ServerHttpRequest request,
                                                                        final WebClient.RequestBodyUriSpec spec) {
        return spec.uri(destinationUriGenerator.apply(request.getURI()))
                .headers(headers -> copyRequestHeaders(request, headers))
                .body(request.getBody(), DataBuffer.class)
                .exchange()
                .map(toMessageResponseEntity());
    }

    /**
     * The hooks run after the copy, so an override can replace or add to headers already copied
     * from the client.
     */
    private void copyRequestHeaders(final ServerHttpRequest request, final HttpHeaders targetHeaders) {
        copyHeaders(request.getHeaders(), targetHeaders, headersRemovedOnRequest);
        setUserAgent(request, targetHeaders);
        setForwarded(request, targetHeaders);
    }

    private Function<ClientResponse, ResponseEntity<Flux<DataBuffer>>> toResponseEntity() {
        return targetResponse -> new ResponseEntity<>(
                targetResponse.body(BodyExtractors.toDataBuffers()),
                copyHeaders(targetResponse.headers().asHttpHeaders(), new HttpHeaders(), headersRemovedOnResponse),
                targetResponse.statusCode());
    }

    /**
     * An empty reply string is filtered out, leaving an empty Mono in the entity instead of an
     * empty string.
     */
    private Function<ClientResponse, ResponseEntity<Mono<String>>> toMessageResponseEntity() {
        return targetResponse -> new ResponseEntity<>(
                targetResponse.bodyToMono(String.class).filter(msg -> !msg.isEmpty()),
                copyHeaders(targetResponse.headers().asHttpHeaders(), new HttpHeaders(), headersRemovedOnResponse),
                targetResponse.statusCode());
    }

    /**
     * Header names are lowercased before the lookup so that the lowercase removal sets match any
     * casing: "Keep-Alive" is dropped while "Accept" is copied. put replaces any values already
     * held under the same name. The method returns targetHeaders so callers can use it inline.
     */
    private HttpHeaders copyHeaders(final HttpHeaders originalHeaders,
                                    final HttpHeaders targetHeaders,
                                    final Set<String> removedHeaders) {
        originalHeaders.entrySet().stream()
                .filter(entry -> !removedHeaders.contains(StringUtils.toLowerCase(entry.getKey())))
                .forEach(entry -> targetHeaders.put(entry.getKey(), entry.getValue()));
        return targetHeaders;
    }

    /**
     * Empty hook for subclasses; it receives the original request and the headers already copied
     * for the target.
     */
    protected void setUserAgent(final ServerHttpRequest request, final HttpHeaders targetHeaders){}

    /**
     * Empty hook for subclasses, called after setUserAgent.
     */
    protected void setForwarded(final ServerHttpRequest request, final HttpHeaders targetHeaders){}

    /**
     * Lowercase names of headers that are never copied from the client to the target request.
     */
    private static final Set<String> headersRemovedOnRequest = ImmutableSet.of(
            "host",
            "proxy-connection",
            "connection",
            "keep-alive",
            "transfer-encoding",
            "te",
            "trailer",
            "proxy-authorization",
            "proxy-authenticate",
            "upgrade");

    /**
     * Response filtering drops every name in the request set plus date, server and
     * strict-transport-security, so the reply carries none of those headers from the target.
     */
    private static final Set<String> headersRemovedOnResponse = ImmutableSet.<String>builder()
            .addAll(headersRemovedOnRequest)
                .add("date")
                .add("server")
                .add("strict-transport-security")
            .build();
}
