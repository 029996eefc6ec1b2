/*
 * Base for Apache HttpClient response handlers. It logs the status, reads and logs the body when
 * needed, and raises HttpResponseException for any status that handleHttpStatus rejects. Only
 * after that does it call the subclass's getResult with the entity. Because the status check comes
 * first, a rejected response never reaches a subclass's output stream.
 */
package com.telteno.fspms.tools.host;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;

abstract class BaseResponseHandler<T> implements ResponseHandler<T> {

    private final Logger logger;
    private final boolean shortTextResponse;

    BaseResponseHandler(Logger logger, boolean shortTextResponse) {
        this.logger = logger;
        this.shortTextResponse = shortTextResponse;
    }

    public T handleResponse(final HttpResponse response) throws IOException {
        StatusLine statusLine = response.getStatusLine();
        HttpEntity entity = response.getEntity();
        // A response with no body, such as one to HEAD, gets an empty entity so getResult can
        // always read content.
        if (entity == null) {
            entity = new StringEntity("");
        }
        String responseEntityAsString = null;
        int statusCode = statusLine.getStatusCode();
        if (logger.isInfoEnabled()) {
            logger.info("Response status: {} {}", statusCode, statusLine.getReasonPhrase());
            // The body is read only when info logging is on. Reading consumes the stream, so the
            // body is rewrapped as a string entity with the original content type for getResult.
            if (shortTextResponse || statusCode != HttpURLConnection.HTTP_OK) {
                responseEntityAsString = EntityUtils.toString(entity);
                if (StringUtils.isNotBlank(responseEntityAsString)) {
                    logger.info("Response entity: {}", responseEntityAsString);
                }
                entity = new StringEntity(responseEntityAsString, ContentType.getOrDefault(entity));
            }
        }
        // With logging off or a blank body, the exception reason falls back to the status line's
        // reason phrase.
        String reason = StringUtils.isNotBlank(responseEntityAsString) ? responseEntityAsString : statusLine.getReasonPhrase();
        handleHttpStatus(statusCode, reason);
        return getResult(response, entity);
    }

    protected void handleHttpStatus(int status, String reason) throws HttpResponseException {
        if (status != HttpURLConnection.HTTP_OK) {
            throw new HttpResponseException(status, reason);
        }
    }

    protected abstract T getResult(HttpResponse response, HttpEntity entity) throws IOException;
}
