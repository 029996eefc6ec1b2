package com.telteno.fspms.api.httpclients.credential;

import org.eclipse.jetty.client.security.Realm;
import org.eclipse.jetty.client.security.RealmResolver;

/**
 * FSPMS-specialized interface for Realm and Realm Resolver interfaces.
 * It also allows to set user credentials.
 */
public interface FspmsUserRealm extends Realm, RealmResolver {
	/**
	 * Set username and password based credentials, that would be used for HTTP authentication.
	 * 
	 * @param userName user name (sometimes called as login)
	 * @param password user password
	 */
	public void setUserCredentials(String userName, String password);	
}
