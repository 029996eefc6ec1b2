/*
 * Turns exceptions thrown by the GUTS2 controllers into HTTP responses. Each handler picks a
 * status, a client-facing message and a short code, and getErrorResponse nests them under "error".
 * toResponseEntity then serializes that map to UTF-8 JSON bytes with an exact Content-Length. The
 * DiffNotFoundException handler is the exception to this pattern: it sends no body and instead
 * redirects to the full-update options URL of the latest version. Spring picks the most specific
 * matching handler, so the Throwable handler only covers exceptions that no other handler matches.
 */
package com.telteno.fspms.guts2;

import com.telteno.common.guts2.exception.ResourceNotReadyException;
import com.telteno.common.guts2.updates.UpdateVersion;
import com.telteno.common.json.util.JsonUtils;
import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.NotFoundException;
import com.telteno.fspms.hostinterface.exceptions.RetryLaterException;
import com.telteno.fspms.service.guts2.server.DiffNotFoundException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * basePackageClasses limits this advice to controllers in Guts2Server's package and its
 * subpackages.
 */
@RestControllerAdvice(basePackageClasses = Guts2Server.class)
public class Guts2ServerExceptionHandler {
    private static final Logger logger = LoggerFactory.getLogger(ClassExtensionsKt.thisClass());

    @ExceptionHandler(NotFoundException.class)
    @ResponseStatus(HttpStatus.NOT_FOUND)
    public ResponseEntity<byte[]> notFound(NotFoundException e) {
        // For example, the message "No cached GUTS2 update versions" yields
        // {"error":{"status":404,"doc":"No cached GUTS2 update versions","code":"not_found"}}.
        Map<String, Map<String, Object>> error = getErrorResponse(HttpStatus.NOT_FOUND, e.getMessage(), "not_found");

        return toResponseEntity(error, HttpStatus.NOT_FOUND);
    }

    @ExceptionHandler(InvalidRangeRequestedException.class)
    @ResponseStatus(HttpStatus.REQUESTED_RANGE_NOT_SATISFIABLE)
    public ResponseEntity<byte[]> invalidRange(InvalidRangeRequestedException e) {
        logger.error(e.getMessage());
        Map<String, Map<String, Object>> error = getErrorResponse(HttpStatus.REQUESTED_RANGE_NOT_SATISFIABLE, e.getMessage(), "invalid_range");

        return toResponseEntity(error, HttpStatus.REQUESTED_RANGE_NOT_SATISFIABLE);
    }

    @ExceptionHandler(ResourceNotReadyException.class)
    @ResponseStatus(HttpStatus.SERVICE_UNAVAILABLE)
    public ResponseEntity<byte[]> resourceNotReady(ResourceNotReadyException e) {
        // The exception message is only logged; the client always receives the fixed text below
        // instead.
        logger.info(e.getMessage());
        Map<String, Map<String, Object>> error = getErrorResponse(HttpStatus.SERVICE_UNAVAILABLE, "Requested resource is being created",
                "service_unavailable");

        return toResponseEntity(error, HttpStatus.SERVICE_UNAVAILABLE);
    }

    @ExceptionHandler(Throwable.class)
    @ResponseStatus(HttpStatus.SERVICE_UNAVAILABLE)
    public ResponseEntity<byte[]> internalError(Throwable e) {
        logger.error("Error while handling GUTS2 request", e);
        // Every unmatched throwable gets this same 503 body, whatever its cause; the real cause
        // appears only in the log above.
        Map<String, Map<String, Object>> error = getErrorResponse(HttpStatus.SERVICE_UNAVAILABLE, "Maximum number of concurrent update downloads " +
                "is exceeded", "service_unavailable");

        return toResponseEntity(error, HttpStatus.SERVICE_UNAVAILABLE);
    }

    @ExceptionHandler(RetryLaterException.class)
    @ResponseStatus(HttpStatus.SERVICE_UNAVAILABLE)
    public ResponseEntity<byte[]> downloadLimitExceeded(RetryLaterException e) {
        // The exception's own message is passed to the client, and nothing is logged.
        Map<String, Map<String, Object>> error = getErrorResponse(HttpStatus.SERVICE_UNAVAILABLE, e.getMessage(), "service_unavailable");

        return toResponseEntity(error, HttpStatus.SERVICE_UNAVAILABLE);
    }

    private ResponseEntity<byte[]> toResponseEntity(Map<String, Map<String, Object>> error, HttpStatus httpStatus) {
        // Content-Length comes from the encoded byte count, not the string length, so multi-byte
        // characters are counted correctly.
        byte[] errorBytes = StringUtils.getUtf8Bytes(JsonUtils.toJson(error));

        return ResponseEntity.status(httpStatus)
                .contentLength(errorBytes.length)
                .body(errorBytes);
    }

    private Map<String, Map<String, Object>> getErrorResponse(HttpStatus status, String message, String internal) {
        // Guava's ImmutableMap.of rejects null values, so a null message makes this call throw.
        return Collections.singletonMap("error", ImmutableMap.of("status", status.value(), "doc", message, "code", internal));
    }

    /**
     * A missing diff sends the client a 301 with only a Location header pointing at the full
     * update for the latest version.
     */
    @ExceptionHandler(DiffNotFoundException.class)
    @ResponseStatus(HttpStatus.MOVED_PERMANENTLY)
    public ResponseEntity<Void> diffNotFound(ServerHttpRequest request, DiffNotFoundException e) throws URISyntaxException {
        UpdateVersion latestVersion = e.getLatestVersion();
        logger.info("Requested versions diff is not found. Redirect to latest version: name = '{}', version = '{}', cookie = '{}'",
                latestVersion.getName(), latestVersion.getVersion(), latestVersion.getCookie());

        return ResponseEntity.status(HttpStatus.MOVED_PERMANENTLY)
                .header("Location", composeFullUpdateRedirectionUrl(request.getURI(), latestVersion))
                .build();
    }

    @VisibleForTesting
    String composeFullUpdateRedirectionUrl(URI originalUri, UpdateVersion version) {
        try {
            // For name "stable", version 42 and cookie "ab12", the path becomes
            // "/guts2/o;t=stable;v=42;c=ab12". The scheme, host and port are kept from the
            // request; user info, query and fragment are dropped. A port of -1 leaves the port
            // out.
            String parameters = String.format("/guts2/o;t=%s;v=%d;c=%s", version.getName(), version.getVersion(), version.getCookie());
            return new URI(
                    originalUri.getScheme(),
                    null,
                    originalUri.getHost(),
                    originalUri.getPort(),
                    parameters,
                    null,
                    null).toString();
        } catch (URISyntaxException e) {
            // The checked URISyntaxException is rethrown unchecked, so it can escape this method
            // without a throws clause.
            throw new RuntimeException("Invalid update options URI", e);
        }
    }
}
