package com.telteno.fspms.api.httpclients.jetty;

import org.cometd.bayeux.client.ClientSession;
import org.cometd.client.BayeuxClient;
import org.cometd.client.transport.ClientTransport;
import org.eclipse.jetty.client.HttpClient;

/**
 * BayeuxClient with custom disconnect functionality.
 * Ensures, that HTTP Client is stopped after disconnecting.
 */
public final class FspmsBayeuxClient extends BayeuxClient implements ClientSession {
	private final HttpClient httpClient;
	
	/**
	 * Construct a BayeuxClient.
	 * 
	 * @param url      the URL corresponding to the Bayeux server endpoint
	 * @param httpClient  HTTP client instance
	 * @param transport    the transport to use when negotiating with the Bayeux server endpoint
	 */
	public FspmsBayeuxClient(final String url, final HttpClient httpClient, final ClientTransport transport) {
	    super(url, transport);
	    this.httpClient = httpClient;
	}

	@Override
	public void disconnect() {
		try {
			// Unsubscribing before disconnecting avoids further data-change messages on this
			// session.
			getChannel("/notifications/dataChange").unsubscribe();
			super.disconnect();
			// Waits at most 1000 ms for DISCONNECTED; the HTTP client is stopped whether or not
			// that state was reached.
			waitFor(1000, BayeuxClient.State.DISCONNECTED);
	        
	        // Stopping the shared HTTP client means it cannot serve other sessions afterwards.
	        httpClient.stop();
		} catch (final Exception e) {
			throw new RuntimeException(e);
		}
	}
}
