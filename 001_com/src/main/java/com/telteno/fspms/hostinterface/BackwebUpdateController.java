/*
 * Forwards GET and POST requests whose first path segment starts with a digit or 'B' to an HTTP
 * service on localhost. The bean exists only when BackwebPublishingEnabledCondition holds. The
 * port comes from the ausRedirectedPort system property, and the proxying itself is done by
 * TransparentHttpProxy using the Backweb web client.
 */
package com.telteno.fspms.hostinterface;

import com.telteno.fspms.config.WebClientFactory;
import com.telteno.fspms.service.guts2.republish.BackwebPublishingEnabledCondition;

import java.net.URI;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Conditional;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.ResponseEntity;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@RestController
@Conditional(BackwebPublishingEnabledCondition.class)
public class BackwebUpdateController extends TransparentHttpProxy {

    public BackwebUpdateController(WebClientFactory webClientFactory, @Value("#{systemProperties ['ausRedirectedPort']}") int ausRedirectedPort) {
        super(webClientFactory::backwebClient, ausUriGenerator(ausRedirectedPort));
    }

    private static Function<URI, URI> ausUriGenerator(int ausRedirectedPort) {
        return uri -> URI.create("http://localhost:" + ausRedirectedPort + uri.getRawPath()
                + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : ""));
    }

    @GetMapping(path = "/{path:[0-9B].*}/**")
    public Mono<ResponseEntity<Flux<DataBuffer>>> get(ServerHttpRequest request) {
        return proxyGetRequest(request);
    }

    @PostMapping(path = "/{path:[0-9B].*}/**")
    public Mono<ResponseEntity<Flux<DataBuffer>>> post(ServerHttpRequest request) {
        return proxyPostRequest(request);
    }
}
