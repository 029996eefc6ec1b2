package com.telteno.fspms.api.httpclients.jetty;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.security.RealmResolver;

/**
 * Factory for preparing Jetty HTTP clients.
 */
public final class JettyHttpClientFactory {
	private JettyHttpClientFactory() {
		// Nothing to do here
	}
	
	/**
	 * Create new <code>HTTPClient</code> instance based on specific realm credentials.
	 * @param credentialsRealm realm credentials resolver/provider
	 * @return new started HTTPClient instance, prepared for connection under given credentials
	 */
	public static HttpClient createHttpClient(final RealmResolver credentialsRealm) {		
		try {
			final HttpClient httpClient = new HttpClient();
			// Idle connections are closed after 5000 ms.
			httpClient.setIdleTimeout(5000L);
			httpClient.setConnectorType(HttpClient.CONNECTOR_SELECT_CHANNEL);
			// Effectively no per-address limit, so many parallel long-poll connections can share
			// one server.
			httpClient.setMaxConnectionsPerAddress(32768);
			
			httpClient.setRealmResolver(credentialsRealm);
			
			// The client is returned already started; callers must stop it, for example through
			// FspmsBayeuxClient.disconnect().
			httpClient.start();
			return httpClient;
		} catch (final Exception ex) {
			throw new RuntimeException(ex);
		}
	}
	
}
