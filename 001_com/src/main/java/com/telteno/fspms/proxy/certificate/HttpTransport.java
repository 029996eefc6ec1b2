/*
 * Adapts a plain request-to-response function into the jscep Transport used by the SCEP client. It
 * sends the message through the function and turns any status other than 200 into a
 * TransportException. Otherwise it passes the body bytes and Content-Type to the handler. Send and
 * receive I/O errors are both mapped to TransportException, and the entity is drained whenever a
 * response was obtained.
 */
package com.telteno.fspms.proxy.certificate;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.Function;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.jscep.transport.Transport;
import org.jscep.transport.TransportException;
import org.jscep.transport.request.Request;
import org.jscep.transport.response.ScepResponseHandler;

final class HttpTransport implements Transport {
	private final Function<Request, HttpResponse> sendRequest;

	HttpTransport(Function<Request, HttpResponse> sendRequest) {
		this.sendRequest = sendRequest;
	}

	@Override
	public <T> T sendRequest(Request msg, ScepResponseHandler<T> handler) throws TransportException {
		HttpResponse response = null;
		try {
			response = sendRequest.apply(msg);
			int responseCode = response.getStatusLine().getStatusCode();
			String reasonPhrase = response.getStatusLine().getReasonPhrase();
			if (response.getStatusLine().getStatusCode() != 200) {
				// The message combines code and reason, e.g. a 404 with reason "Not Found" gives
				// "404 Not Found".
				throw new TransportException(responseCode + " " + reasonPhrase);
			} else {
				Header contentType = response.getFirstHeader("Content-Type");
				return handler.getResponse(EntityUtils.toByteArray(response.getEntity()), contentType != null ? contentType.getValue() : null);
			}
		} catch (UncheckedIOException e) {
			// The send function cannot declare checked exceptions, so I/O errors while sending
			// arrive wrapped as UncheckedIOException.
			throw new TransportException("Error sending request to server", e);
		} catch (IOException e) {
			// The checked IOException comes from reading the response entity into bytes.
			throw new TransportException("Error receiving response from server", e);
		} finally {
			if (response != null) {
				// Drains the entity even after a rejected status or a handler error, so the
				// underlying connection can be released.
				EntityUtils.consumeQuietly(response.getEntity());
			}
		}
	}
}
