package com.telteno.fspms.api.httpclients.apache;

import org.apache.http.client.CookieStore;

/**
 * Lets callers set cookies by name while the HTTP client reads the same store.
 */
public interface CookieStoreAdapter {
	/**
	 * Set specific cookie in the store.
	 * 
	 * @param cookieName cookie name
	 * @param value cookie value
	 */
	void setCookie(String cookieName, String value);
	
	/**
	 * Return cookie store associated with this adapter.
	 * @return store
	 */
	CookieStore getCookieStore();
}
