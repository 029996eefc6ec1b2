package com.telteno.fspms.registration;

import java.io.IOException;
import java.net.URI;

import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.DefaultResponseErrorHandler;

/**
 * A client error answer to a registration request means that the registration server rejected the
 * customer number ({@link RegistrationFailureException}). Other errors, including those a retry may
 * cure (proxy authentication, timeout, too many requests), and errors of other requests to the
 * server are handled as usual.
 */
public class RegistrationResponseErrorHandler extends DefaultResponseErrorHandler {

    @Override
    public void handleError(URI url, HttpMethod method, ClientHttpResponse response) throws IOException {
        // Null for a code HttpStatus does not know; such answers fall through to the default
        // handling.
        HttpStatus status = HttpStatus.resolve(response.getRawStatusCode());
        // The path check keeps other requests to the same server out of this rule.
        if (url.getPath().endsWith("/registration")
                && status != null
                && status.is4xxClientError()
                && status != HttpStatus.PROXY_AUTHENTICATION_REQUIRED
                && status != HttpStatus.REQUEST_TIMEOUT
                && status != HttpStatus.TOO_MANY_REQUESTS) {
            throw new RegistrationFailureException();
        }
        // The default raises the usual client or server error exception.
        super.handleError(url, method, response);
    }
}
