/*
 * Maps exceptions from controllers in the packages of OneClientHostInterfaceConfiguration and
 * OneClientProxyControllers to HTTP responses. Bad requests get 400, authentication failures 401,
 * and not-found 404. Retry-later and accepted conditions, as well as any unmatched error, get 503.
 * Cosmos and ResponseStatusException errors carry their own status. Spring picks the handler whose
 * exception type is closest to the thrown one, so the Throwable handler is reached only when no
 * other matches.
 */
package com.telteno.fspms.oneclient.web.host;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.telteno.common.json.util.JsonUtils;
import com.telteno.common.util.NotFoundException;
import com.telteno.fspms.hostinterface.exceptions.AcceptedException;
import com.telteno.fspms.hostinterface.exceptions.BadRequestException;
import com.telteno.fspms.hostinterface.exceptions.RetryLaterException;
import com.telteno.fspms.oneclient.service.CcrAuthenticationService;
import com.telteno.fspms.oneclient.service.CosmosSettingsValidationException;
import com.telteno.fspms.proxy.controllers.oneclient.OneClientProxyControllers;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.server.ResponseStatusException;

@RestControllerAdvice(
        basePackageClasses = {
                OneClientHostInterfaceConfiguration.class,
                OneClientProxyControllers.class
        })
public class OneClientControllerExceptionHandler {
    // Created through getClass(), so a subclass logs under its own name.
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    // 400, with the exception message as the plain body.
    @ExceptionHandler(BadRequestException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    private String badRequestException(final Throwable e) {
        return e.getMessage();
    }

    // Builds {"error":{"code":reason}} and adds "data":{"errors":[...]} only when the exception
    // carries errors. For example, one error with path p and message m gives
    // {"error":{"code":r},"data":{"errors":[{"path":"p","msg":"m"}]}}.
    @ExceptionHandler(CosmosControllerException.class)
    @SuppressWarnings({"unused", "SameReturnValue"})
    private ResponseEntity<JsonNode> cosmosControllerException(final CosmosControllerException e) {
        final ObjectNode responseNode = JsonUtils.objectMapper().createObjectNode();
        final ObjectNode errorNode = JsonUtils.objectMapper().createObjectNode();
        responseNode.set("error", errorNode);
        errorNode.set("code", TextNode.valueOf(e.getReason()));

        final Set<CosmosSettingsValidationException.CosmosSettingError> entityErrors = e.getErrors();
        if (!entityErrors.isEmpty()) {
            final ObjectNode dataNode = JsonUtils.objectMapper().createObjectNode();

            final ArrayNode errors = JsonUtils.objectMapper().createArrayNode();

            // One object per error, in the set's iteration order.
            entityErrors.forEach(cosmosEntityError -> {
                final ObjectNode entityErrorNode = JsonUtils.objectMapper().createObjectNode();
                errors.add(entityErrorNode);
                entityErrorNode.set("path", TextNode.valueOf(cosmosEntityError.getPath()));
                entityErrorNode.set("msg", TextNode.valueOf(cosmosEntityError.getMsg()));
            });

            dataNode.set("errors", errors);

            responseNode.set("data", dataNode);
        }

        // The status comes from the exception rather than from an annotation, unlike the other
        // handlers.
        return ResponseEntity.status(e.getStatus()).body(responseNode);
    }

    @ExceptionHandler(ResponseStatusException.class)
    @SuppressWarnings("unused")
    private ResponseEntity<String> responseStatusException(final ResponseStatusException e) {
        // Passes the exception's status and reason straight through; a null reason gives a null
        // body.
        return ResponseEntity.status(e.getStatus()).body(e.getReason());
    }

    // 401 with an empty body; nothing is logged.
    @ExceptionHandler(CcrAuthenticationService.CcrAuthenticationException.class)
    @ResponseStatus(HttpStatus.UNAUTHORIZED)
    @SuppressWarnings("unused")
    private void authorizationFails() {
    }

    // Catch-all: logs the request URI with the stack trace and answers 503 with an empty body.
    @ExceptionHandler(Throwable.class)
    @ResponseStatus(HttpStatus.SERVICE_UNAVAILABLE)
    @SuppressWarnings("unused")
    private void unhandledError(final ServerHttpRequest request, final Throwable e) {
        logger.error("Error while handling request for \"{}\"", request.getURI(), e);
    }

    // 503 with the message as body, signalling the client to retry.
    @ExceptionHandler(RetryLaterException.class)
    @ResponseStatus(HttpStatus.SERVICE_UNAVAILABLE)
    @SuppressWarnings("unused")
    private String retryLater(RetryLaterException e) {
        return e.getMessage();
    }

    /**
     * Same as {@link RetryLaterException}
     */
    @ExceptionHandler(AcceptedException.class)
    @ResponseStatus(HttpStatus.SERVICE_UNAVAILABLE)
    @SuppressWarnings("unused")
    private String retryLater(AcceptedException e) {
        return e.getMessage();
    }

    // 404 with the message as body.
    @ExceptionHandler(NotFoundException.class)
    @ResponseStatus(HttpStatus.NOT_FOUND)
    @SuppressWarnings("unused")
    private String notFound(NotFoundException e) {
        return e.getMessage();
    }
}
