package com.telteno.fspms.api.httpclients.apache;

import com.telteno.common.lang.StringUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.auth.params.AuthParams;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Custom Apache HttpClient factory.
 */
public final class ApacheHttpClientFactory {
	/**
	 * Creates general purpose HTTP client that uses following features.
	 * <ul>
	 * <li>Multi-threading connection manager</li>
	 * <li>Credentials from the given provider</li>
	 * <li>Cookie store supplied by the given adapter</li>
	 * <li>Retry handler that performs no retries</li>
	 * <li>SSL socket factory that verifies server certificates and host names</li>
	 * </ul>
	 * 
	 * @param credsProvider credential provider
	 * @param cookieStoreAdapter cookie store adapter
	 * @return custom configured http client
	 */
	public static HttpClient createHttpClient(final CredentialsProvider credsProvider, final CookieStoreAdapter cookieStoreAdapter) {
		final SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", prepareCustomSslSocketFactory(), 443));
		// The throwaway client only serves as a source of default params; requests go through the
		// DefaultHttpClient built below.
		final PureDefaultHttpClient httpClient = new PureDefaultHttpClient();

		// Thread-safe manager so one client can be shared by concurrent callers; it registers both
		// plain HTTP on 80 and HTTPS on 443.
		final ThreadSafeClientConnManager mgr = new ThreadSafeClientConnManager(httpClient.getParams(), schemeRegistry);
		
		// Shares the params object with the throwaway client, so the settings below also change
		// that object.
		final DefaultHttpClient result = new DefaultHttpClient(mgr, httpClient.getParams());

		final HttpParams params = result.getParams();
		// Read timeout is 600000 ms, i.e. 10 minutes, while connecting may take at most 5000 ms.
		HttpConnectionParams.setSoTimeout(params, DEFAULT_READ_TIMEOUT_MILLISECONDS);
		HttpConnectionParams.setConnectionTimeout(params, DEFAULT_CONNECTION_TIMEOUT_MILLISECONDS);
		AuthParams.setCredentialCharset(params, "UTF-8");
		// Expect: 100-continue is off, so request bodies are sent without waiting for an interim
		// reply.
		HttpProtocolParams.setUseExpectContinue(params, false);
		// Redirects are not followed; callers see 3xx responses as they are.
		HttpClientParams.setRedirecting(params, false);
		
		result.setCredentialsProvider(credsProvider);
		// The adapter must not be null; the store is taken once here, so the client keeps that
		// store even if the adapter later returns another.
		result.setCookieStore(cookieStoreAdapter.getCookieStore());
		// Zero retries, and none for requests already sent, so a failed request surfaces at once.
		result.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
		
		return result;
	}
		
	/**
	 * Set Accept-Language default header from the given locales.
	 * 
	 * @param params HttpParams to append headers to
	 * @param locales zero or more locales to add
	 */
	public static void setLocale(final HttpParams params, final Locale... locales) {
		// Locales without a language are skipped; e.g. en_US and fi give "en-US, fi".
		final StringBuilder result = new StringBuilder();
		for (final Locale locale : locales) {
			final String localeTag = getLanguageTag(locale);
			if (localeTag != null) {
				if (result.length() > 0) {
					result.append(", ");
				}
				result.append(localeTag);
			}
		}
		
		// With no usable locale the existing default headers are left untouched; otherwise they
		// are replaced, not appended to.
		if (result.length() > 0) {
			params.setParameter("http.default-headers",
					Arrays.asList(new BasicHeader[] { new BasicHeader("Accept-Language", result.toString()) }));
		}
	}
	
	private static String getLanguageTag(final Locale locale) {
		if (!StringUtils.isNullOrEmpty(locale.getLanguage())) {
			String result = locale.getLanguage();
			if (!StringUtils.isNullOrEmpty(locale.getCountry())) {
				result += "-" + locale.getCountry();
			}
			return result;
		} else {
			return null;
		}
	}
	
	/**
	 * Set credentials for HTTP Client.
	 * @param credsProvider credentials provider
	 * @param serverUrlString HTTP Server URL
	 * @param userName User name (sometimes called as "login")
	 * @param password User password
	 * @return same credential provider that was passed as first argument (just to use this method inline with creating new client)
	 */
	public static CredentialsProvider setCredentials(final CredentialsProvider credsProvider, final String serverUrlString, final String userName, final String password)  {
		// The scope covers host and port only, so the credentials apply to any path and scheme on
		// that server.
		try {
			final URL serverUrl = new URL(serverUrlString);
			// getPort() returns -1 when the URL has no explicit port, which AuthScope treats as
			// any port.
			final AuthScope httpAuthScope = new AuthScope(serverUrl.getHost(), serverUrl.getPort());
			final UsernamePasswordCredentials httpCreds = new UsernamePasswordCredentials(userName, password);
			credsProvider.setCredentials(httpAuthScope, httpCreds);
			return credsProvider;
		} catch (final MalformedURLException e) {
			// A malformed URL becomes an unchecked exception; the provider is left unchanged.
			throw new RuntimeException(e);
		}
	}
	
	// SSL socket factory for HTTPS that verifies the server certificate and host name
	private static SocketFactory prepareCustomSslSocketFactory() {
		return SSLSocketFactory.getSocketFactory();
	}

	private static final class PureDefaultHttpClient extends DefaultHttpClient {
		PureDefaultHttpClient() {
			// Null arguments defer creation of the connection manager and params; createHttpParams
			// supplies the library defaults.
			super(null, null);
			
			setParams(createHttpParams());
			HttpConnectionParams.setSoTimeout(getParams(), DEFAULT_READ_TIMEOUT_MILLISECONDS);
		}
	}

	
	private static final int DEFAULT_READ_TIMEOUT_MILLISECONDS = 600000;
	private static final int DEFAULT_CONNECTION_TIMEOUT_MILLISECONDS = 5000;
}
