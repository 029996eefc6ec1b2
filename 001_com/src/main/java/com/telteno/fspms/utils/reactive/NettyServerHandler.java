/*
 * Adapts each Reactor Netty request to a Spring WebFlux handler chain built from a filtering web
 * handler, a session manager and an exception handler. Before delegating, apply normalises request
 * headers: it drops a form-urlencoded Content-Type, replaces underscores in Host, and narrows
 * Accept-Language to one supported locale. It also adds Strict-Transport-Security and Date headers
 * to the response. On each request's connection it builds a RequestDataInterceptor and makes sure
 * a read-timeout handler sits first in the pipeline with its in-flight flag set. When the chain
 * succeeds, fails or is cancelled, it writes the access log and clears that flag.
 */
package com.telteno.fspms.utils.reactive;

import com.telteno.common.lang.LongUtils;
import com.telteno.fspms.api.users.Language;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.DateFormatter;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.handler.timeout.ReadTimeoutException;
import io.netty.util.AsciiString;

import java.time.Clock;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.server.reactive.HttpHandler;
import org.springframework.http.server.reactive.ReactorHttpHandlerAdapter;
import org.springframework.web.server.WebExceptionHandler;
import org.springframework.web.server.adapter.WebHttpHandlerBuilder;
import org.springframework.web.server.handler.FilteringWebHandler;
import org.springframework.web.server.session.WebSessionManager;

import reactor.core.publisher.Mono;
import reactor.netty.Connection;
import reactor.netty.http.server.HttpServerRequest;
import reactor.netty.http.server.HttpServerResponse;

public class NettyServerHandler implements BiFunction<HttpServerRequest, HttpServerResponse, Mono<Void>> {

    private static final AsciiString STRICT_TRANSPORT_SECURITY = AsciiString.cached("strict-transport-security");
    /**
     * Request header that holds the original host, without its port, when Host contained
     * underscores.
     */
    public static final AsciiString HOST_WITH_UNDERSCORE = AsciiString.cached("host-with-_");

    private final ReactorHttpHandlerAdapter adapter;
    private final Clock clock;
    private final RequestDataInterceptor.Builder interceptorBuilder;
    private final NettyNcsaRequestLog requestLog;
    /**
     * Milliseconds of read inactivity before RequestAwareReadTimeoutHandler closes the connection.
     */
    private final long readTimeout;

    public NettyServerHandler(
            FilteringWebHandler filteringWebHandler,
            WebExceptionHandler exceptionHandler,
            Clock clock,
            RequestDataInterceptor.Builder interceptorBuilder,
            NettyNcsaRequestLog requestLog,
            WebSessionManager sessionManager,
            long readTimeout
            ) {
        this.clock = clock;
        this.interceptorBuilder = interceptorBuilder;
        this.requestLog = requestLog;
        this.readTimeout = readTimeout;
        // Session manager and exception handler are wired into the same HttpHandler, so errors
        // from the filtering chain are handled before the Mono returned by apply completes.
        HttpHandler httpHandler = WebHttpHandlerBuilder
                .webHandler(filteringWebHandler)
                .sessionManager(sessionManager)
                .exceptionHandler(exceptionHandler)
                .build();
        this.adapter = new ReactorHttpHandlerAdapter(httpHandler);
    }

    @Override
    public Mono<Void> apply(HttpServerRequest request, HttpServerResponse response) {
        // The log entry is created before any other step; the request log later reads its start
        // instant, error, cancel state and logged flag.
        RequestLogEntry logEntry = new RequestLogEntry(clock, request, response);
        // Headers are rewritten before the adapter runs, so Spring and every filter see only the
        // changed values.
        removeContentTypeToAvoidSpringConsumingFormData(request.requestHeaders());

        replaceUnderscoreInHostHeader(request.requestHeaders());
        acceptLanguageToSupported(request.requestHeaders());

        enableHttpStrictTransportSecurity(response);
        addDate(response);

        // Builds a new interceptor for this request, which counts the request and attaches itself
        // to the connection; the timeout handler is then marked busy.
        response.withConnection(interceptorBuilder::build);
        response.withConnection(this::startProcessingRequest);

        // Each of the three terminal paths logs the entry and then clears the busy flag, so a
        // later idle period on this connection closes it without raising an error.
        return adapter.apply(request, response)
                .doOnSuccess((Void) -> {
                    requestLog.log(logEntry);
                    response.withConnection(this::stopProcessingRequest);
                })
                .doOnError((ex) -> {
                    if (ex != null) {
                        logEntry.setError(ex);
                    }
                    requestLog.log(logEntry);
                    response.withConnection(this::stopProcessingRequest);
                })
                .doOnCancel(() -> {
                    logEntry.setCanceled(true);
                    requestLog.log(logEntry);
                    response.withConnection(this::stopProcessingRequest);
                });
    }

    /**
     * On a reused connection the timeout handler is already first and only its flag is set.
     * Otherwise a new one is added at the front; it starts in the busy state.
     */
    private void startProcessingRequest(Connection connection) {
        ChannelPipeline cp = connection.channel().pipeline();
        if (!setProcessingRequest(cp, true)) {
            cp.addFirst(new RequestAwareReadTimeoutHandler(readTimeout));
        }
    }

    private void stopProcessingRequest(Connection connection) {
        ChannelPipeline cp = connection.channel().pipeline();
        setProcessingRequest(cp, false);
    }

    /**
     * Only the first pipeline handler is inspected; returns false when it is not the timeout
     * handler, and then nothing changes.
     */
    private boolean setProcessingRequest(ChannelPipeline cp, boolean processingRequest) {
        ChannelHandler firstHandler = cp.first();
        if (firstHandler instanceof RequestAwareReadTimeoutHandler) {
            ((RequestAwareReadTimeoutHandler) firstHandler).processingRequest = processingRequest;
            return true;
        }
        return false;
    }

    /**
     * Removes the header only for form-urlencoded bodies. For example
     * "application/x-www-form-urlencoded; charset=UTF-8" is cut at ";", trimmed and matched. A
     * missing header gives null and leaves the headers unchanged.
     */
    private void removeContentTypeToAvoidSpringConsumingFormData(HttpHeaders requestHeaders) {
        String contentType = StringUtils.substringBefore(requestHeaders.get(HttpHeaderNames.CONTENT_TYPE), ";");
        if ("application/x-www-form-urlencoded".equalsIgnoreCase(StringUtils.trim(contentType))) {
            requestHeaders.remove(HttpHeaderNames.CONTENT_TYPE);
        }
    }


    // Replaces underscores in the Host header and keeps the original host, without port, in:
    // host-with-_
    private void replaceUnderscoreInHostHeader(HttpHeaders requestHeaders) {
        String host = requestHeaders.get(HttpHeaderNames.HOST);
        if (host != null) {
            // For example Host "my_host:8443" becomes "myXhost:8443", and host-with-_ gets
            // "my_host".
            String replacedHost = host.replace('_', 'X');
            if (!replacedHost.equals(host)) {
                requestHeaders.set(HttpHeaderNames.HOST, replacedHost);
                requestHeaders.set(HOST_WITH_UNDERSCORE, getHostWithoutPort(host));
            }
        }
    }

    private String getHostWithoutPort(String host) {
        String hostWithoutPort; // No support for ':' in hostname except for port
        if (host.startsWith("[")) { // IPv6 address e.g. [2001:db8::34]:443
            // Keeps everything up to and including the closing bracket, so "[2001:db8::34]:443"
            // gives "[2001:db8::34]".
            hostWithoutPort = host.substring(0, host.lastIndexOf(']') + 1);
        } else { // IPv4 address e.g. 203.0.113.4:443 or name, e.g. example.com:443
            // The last colon is taken as the port separator: "example.com:443" gives
            // "example.com", and a host with no colon is returned as is.
            int portSepIndex = host.lastIndexOf(':');
            if (portSepIndex != -1) {
                hostWithoutPort = host.substring(0, portSepIndex);
            } else {
                hostWithoutPort = host;
            }
        }
        return hostWithoutPort;
    }

    /**
     * A blank or missing header is left untouched. Otherwise the header becomes the best supported
     * locale chosen by Locale.lookup from the parsed priority list, or is removed when nothing
     * matches or parse rejects the syntax. For example, if German is supported, "de-CH,de;q=0.9"
     * becomes "de".
     */
    private void acceptLanguageToSupported(HttpHeaders requestHeaders) {
        String acceptLanguage = requestHeaders.get(HttpHeaderNames.ACCEPT_LANGUAGE);
        if (StringUtils.isNotBlank(acceptLanguage)) {
            Locale selectedLocale;
            try {
                selectedLocale = Locale.lookup(Locale.LanguageRange.parse(acceptLanguage), Language.getLocales());
            } catch (IllegalArgumentException e) {
                selectedLocale = null;
            }
            if (selectedLocale != null) {
                requestHeaders.set(HttpHeaderNames.ACCEPT_LANGUAGE, selectedLocale.toLanguageTag());
            } else {
                requestHeaders.remove(HttpHeaderNames.ACCEPT_LANGUAGE);
            }
        }
    }

    private void enableHttpStrictTransportSecurity(HttpServerResponse response) {
        // 31536000 seconds is 365 days.
        response.header(NettyServerHandler.STRICT_TRANSPORT_SECURITY, "max-age=31536000");
    }

    private void addDate(HttpServerResponse response) {
        // Netty's DateFormatter writes the HTTP date format, taken when handling starts rather
        // than when the response is sent.
        response.header(HttpHeaderNames.DATE, DateFormatter.format(new Date()));
    }

    /**
     * An IdleStateHandler with only the reader idle time set, in milliseconds; writer and all-idle
     * checks are off because they are 0.
     */
    private static final class RequestAwareReadTimeoutHandler extends IdleStateHandler {

        /**
         * Ensures that repeated idle events after the first close attempt do nothing.
         */
        private boolean closed = false;
        boolean processingRequest = true;

        RequestAwareReadTimeoutHandler(long readTimeout) {
            super(readTimeout, 0L, 0L, TimeUnit.MILLISECONDS);
        }

        @Override
        protected final void channelIdle(ChannelHandlerContext ctx, IdleStateEvent evt) {
            if (!closed) {
                // A ReadTimeoutException is raised only while a request is in flight; a connection
                // idle between requests is closed quietly.
                if (processingRequest) {
                    ctx.fireExceptionCaught(ReadTimeoutException.INSTANCE);
                }
                ctx.close();
                closed = true;
            }
        }
    }

    /**
     * Reads the system property on every get, so a changed value applies to the next caller;
     * defaultMillis is the fallback passed to LongUtils.parseLongIfValid.
     */
    public static class ReadTimeoutProvider implements Supplier<Long> {

        private final String propertyName;
        private final Long defaultValue;

        public ReadTimeoutProvider(String propertyName, Long defaultMillis) {
            this.propertyName = propertyName;
            this.defaultValue = defaultMillis;
        }

        @Override
        public Long get() {
            return LongUtils.parseLongIfValid(System.getProperty(propertyName), defaultValue);
        }
    }

}
