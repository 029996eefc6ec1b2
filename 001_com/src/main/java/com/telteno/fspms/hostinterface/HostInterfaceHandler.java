/*
 * Netty entry point for every host interface request. It delegates to NettyServerHandler, using
 * the read timeout from HostInterfaceReadTimeoutProvider. It also wraps each request in a download
 * permit from DownloadLimitGuard.
 */
package com.telteno.fspms.hostinterface;

import com.telteno.fspms.utils.reactive.NettyNcsaRequestLog;
import com.telteno.fspms.utils.reactive.NettyServerHandler;
import com.telteno.fspms.utils.reactive.RequestDataInterceptor;

import java.time.Clock;

import org.springframework.stereotype.Component;
import org.springframework.web.server.WebExceptionHandler;
import org.springframework.web.server.handler.FilteringWebHandler;
import org.springframework.web.server.session.WebSessionManager;

import reactor.core.publisher.Mono;
import reactor.netty.http.server.HttpServerRequest;
import reactor.netty.http.server.HttpServerResponse;

@Component
public class HostInterfaceHandler extends NettyServerHandler {
    private final DownloadLimitGuard guard;

    public HostInterfaceHandler(FilteringWebHandler webHandler,
                                WebExceptionHandler webExceptionHandler,
                                Clock clock,
                                RequestDataInterceptor.Builder hostInterfaceInterceptor,
                                NettyNcsaRequestLog requestLog,
                                WebSessionManager sessionManager,
                                DownloadLimitGuard guard) {
        super(webHandler, webExceptionHandler, clock, hostInterfaceInterceptor, requestLog, sessionManager, HostInterfaceReadTimeoutProvider.INSTANCE.get());
        this.guard = guard;
    }

    @Override
    public Mono<Void> apply(HttpServerRequest request, HttpServerResponse response) {
        // Each request gets a fresh permit that is not yet acquired. Only download steps that call
        // acquireDownloadPermit count it against the limit.
        DownloadLimitGuard.Permit permit = guard.downloadPermit();
        // The permit is placed in the subscriber context of the whole request pipeline. doFinally
        // releases it on completion, error or cancel. For a request that never acquired its
        // permit, release leaves the count untouched.
        return DownloadLimitGuard.enrichWithDownloadPermit(super.apply(request, response), permit).doFinally(s -> permit.release());
    }
}
