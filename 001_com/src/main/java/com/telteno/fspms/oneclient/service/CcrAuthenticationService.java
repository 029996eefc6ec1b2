/*
 * Resolves the host behind an HTTP request from its Authorization header. The text after "Bearer "
 * is wrapped in a one-element list and passed to one of three HostIdentityService lookups. A
 * missing or malformed header, or a NotFoundException from the lookup, reaches the caller as a
 * CcrAuthenticationException inside the returned Mono.
 */
package com.telteno.fspms.oneclient.service;

import com.telteno.common.util.NotFoundException;
import com.telteno.fspms.api.domain.Host;
import com.telteno.fspms.service.domain.HostIdentityService;
import com.google.common.annotations.VisibleForTesting;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

/**
 * Host authentication based on bearer tokens.
 */
@Service
public class CcrAuthenticationService {

    /**
     * It has no message or cause, and with suppression and the writable stack trace both off it
     * records no stack trace, so it only signals the failure.
     */
    public static class CcrAuthenticationException extends RuntimeException {
        public CcrAuthenticationException() {
            super(null, null, false, false);
        }
    }

    /**
     * Must match the whole first header value, and the "Bearer " prefix is case-sensitive; group 1
     * is everything after it, so "Bearer abc def" yields "abc def".
     */
    public static final Pattern AUTHORIZATION_PATTERN = Pattern.compile("Bearer (.*)");

    private final HostIdentityService hostIdentityService;

    public CcrAuthenticationService(HostIdentityService hostIdentityService) {
        this.hostIdentityService = hostIdentityService;
    }

    public Mono<Host> findImportedHost(HttpHeaders requestHeaders) {
        return findHost(requestHeaders, hostIdentityService::findImportedHost);
    }

    public Mono<Host> findManagedHost(HttpHeaders requestHeaders) {
        return findHost(requestHeaders, hostIdentityService::findManagedHost);
    }

    public Mono<Host> findHostOrCreate(HttpHeaders requestHeaders) {
        return findHost(requestHeaders, hostIdentityService::findHostOrCreate);
    }

    @VisibleForTesting
    Mono<Host> findHost(HttpHeaders requestHeaders, Function<List<String>, Mono<Host>> finder) {
        // Header problems come back as error signals, not thrown exceptions. Only
        // NotFoundException is remapped; other errors from the finder pass through, and an empty
        // finder result gives an empty Mono.
        return getToken(requestHeaders)
                .map(Collections::singletonList)
                .flatMap(finder)
                .onErrorMap(NotFoundException.class, e -> new CcrAuthenticationException());
    }

    private Mono<String> getToken(HttpHeaders requestHeaders) {
        // This check comes first because getFirst would return null for an absent header, and the
        // matcher would then throw.
        if (!requestHeaders.containsKey(HttpHeaders.AUTHORIZATION)) {
            return Mono.error(new CcrAuthenticationException());
        }
        Matcher tokenMatcher = AUTHORIZATION_PATTERN.matcher(requestHeaders.getFirst(HttpHeaders.AUTHORIZATION));
        if (!tokenMatcher.matches()) {
            return Mono.error(new CcrAuthenticationException());
        }
        return Mono.just(tokenMatcher.group(1));
    }
}
