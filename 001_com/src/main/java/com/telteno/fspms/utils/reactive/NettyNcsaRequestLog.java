/*
 * Writes one NCSA-style access log line per request, with extra fields after the standard ones,
 * and optionally dumps inbound request bodies to dedicated loggers. log reads the request,
 * response and timing from a RequestLogEntry. Inside the response's connection callback it takes
 * byte counts and captured content from the RequestDataInterceptor found in the channel pipeline.
 * The Authorization token is reduced to "-" or "[redacted]" before it reaches any log. The entry's
 * logged flag makes repeated calls for the same entry write nothing.
 */
package com.telteno.fspms.utils.reactive;

import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.LoggingUtils;
import com.telteno.fspms.oneclient.service.CcrAuthenticationService;

import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpVersion;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import reactor.netty.http.server.HttpServerRequest;

@Component
public class NettyNcsaRequestLog {
    private static final Logger logger = LoggerFactory.getLogger(ClassExtensionsKt.thisClass());
    /**
     * When either dump logger is at INFO, RequestDataInterceptor copies inbound bytes so
     * logContent can write them for matching URIs.
     */
    private static final Logger disLogger = LoggerFactory.getLogger("endpoint.dis");
    private static final Logger cosmosLogger = LoggerFactory.getLogger("endpoint.cosmos");

    /**
     * Produces day/English month abbreviation/year:hours:minutes:seconds plus a numeric zone
     * offset; the request start instant is moved to the system default zone before formatting.
     */
    private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd/MMM/yyyy:HH:mm:ss Z", Locale.ENGLISH);

    /**
     * RequestDataInterceptor checks this on every inbound message, so body copying costs nothing
     * while both dump loggers are below INFO.
     */
    static boolean isRequestDumpEnabled() {
        return disLogger.isInfoEnabled() || cosmosLogger.isInfoEnabled();
    }

    public void log(RequestLogEntry logEntry) {
        // NettyServerHandler calls log from its success, error and cancel callbacks; the flag, set
        // at the end of the connection callback, limits each entry to one line.
        if (logEntry.getLogged()) {
            return;
        }
        HttpServerRequest request = logEntry.getRequest();
        String remoteClient = request.remoteAddress().getAddress().getHostAddress();
        String datetime = formatter.format(logEntry.getRequestStartInstant().atZone(ZoneId.systemDefault()));
        String method = request.method().name();
        String requestUri = request.uri();
        HttpVersion httpVersion = request.version();
        int status = logEntry.getResponse().status().code();

        logEntry.getResponse().withConnection(conn -> {
            HttpHeaders requestHeaders = request.requestHeaders();
            // The matched token is only passed to maskBearer, so the log line and body dump show
            // "-" or "[redacted]" and never the token itself.
            String bearer = maskBearer(extractBearer(requestHeaders));

            String inboundByteCount = "-";
            String outboundByteCount = "-";
            // Null when no interceptor is in the pipeline; then both byte counts stay "-" and no
            // content is dumped.
            RequestDataInterceptor dataInterceptor = RequestDataInterceptor.getRequestDataInterceptor(conn);
            if (dataInterceptor != null) {
                logContent(request.uri(), bearer, dataInterceptor.getContentString());
                inboundByteCount = "" + dataInterceptor.getInboundByteCount();
                outboundByteCount = "" + dataInterceptor.getOutboundByteCount();
            }

            String referer = requestHeaders.get("Referer");
            String agent = requestHeaders.get("User-Agent");

            referer = referer == null ? "-" : referer;
            agent = agent == null ? "-" : agent;

            // Values of the Forwarded header win; X-Forwarded-For is read only when Forwarded is
            // absent, and "-" when neither is present. Several values are joined with commas and
            // quote-escaped, because the field sits inside quotes.
            List<String> forwardedForList = requestHeaders.getAll("Forwarded");
            if (CollectionUtils.isEmpty(forwardedForList)) {
                forwardedForList = requestHeaders.getAll("X-Forwarded-For");
            }
            if (CollectionUtils.isEmpty(forwardedForList)) {
                forwardedForList = Collections.singletonList("-");
            }

            String errorString = logEntry.getErrorString();

            // Using NCSA format with some extra data:
            // Client-IP ' ' Identity-Copy(-) ' ' Userid(-) ' ' Timestamp ' ' Request-Line ' ' Status
            // ' ' Outbound-Content-Byte-Count ' ' Referer ' ' User-Agent ' ' Inbound-Content-Byte-Count
            // ' ' Forward-For ' ' Processing-Time ' '
            logger.info("{} - - [{}] \"{} {} {}\" {} {} \"{}\" \"{}\" {} \"{}\" {} \"{}\" \"{}\"",
                    remoteClient,
                    datetime,
                    method,
                    requestUri,
                    httpVersion,
                    status,
                    outboundByteCount,
                    referer,
                    agent,
                    inboundByteCount,
                    LoggingUtils.escapeQuotingForLog(String.join(",", forwardedForList)),
                    logEntry.getRequestProcessingTimeMillis(),
                    bearer,
                    errorString);
            // Set only after the line is written, so an entry whose callback never ran can still
            // be logged by a later call.
            logEntry.setLogged(true);
        });

    }

    /**
     * Returns group 1 of the Authorization pattern, or "-" when the header is missing or does not
     * match the whole pattern.
     */
    private String extractBearer(HttpHeaders requestHeaders) {
        String bearer = "-";
        String authorization = requestHeaders.get("Authorization");
        if (authorization != null) {
            Matcher matcher = CcrAuthenticationService.AUTHORIZATION_PATTERN.matcher(authorization);
            if (matcher.matches()) {
                bearer = matcher.group(1);
            }
        }
        return bearer;
    }

    /**
     * Keeps "-" for an absent token and hides the value of a present one.
     */
    private static String maskBearer(String bearer) {
        return "-".equals(bearer) ? bearer : "[redacted]";
    }

    /**
     * Writes the URI, the masked token and the trimmed body over several lines, but only if
     * getDumpLogger picks a logger for this URI.
     */
    public static void logContent(String requestUri, String bearer, String content) {
        getDumpLogger(requestUri).ifPresent(log -> {
            log.info("URI: {} \"{}\"" + System.lineSeparator() + " Content: " + System.lineSeparator() + " {}" + System.lineSeparator(),
                    requestUri, bearer, StringUtils.getUtf8String(content.getBytes()).trim());
        });
    }

    private static Optional<Logger> getDumpLogger(String requestUri) {
        // String.matches needs the whole URI to match, and the dis logger is tried first. For
        // example "/dis/x/status/y" goes to the dis logger and "/api/client-api/x/bs/settings" to
        // the cosmos logger, each only while that logger is at INFO.
        if (disLogger.isInfoEnabled() && requestUri.matches("/dis/\\S+/(status|analytics|alert|av-scan-report)/.*")) {
            return Optional.of(disLogger);
        }
        if (cosmosLogger.isInfoEnabled() && requestUri.matches("\\S*/client-api/\\S+/(bs|me|any)/settings")) {
            return Optional.of(cosmosLogger);
        }
        return Optional.empty();
    }

}
