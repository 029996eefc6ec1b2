/*
 * Builds Spring Security users that are enabled, unexpired, unlocked and have no authorities. The
 * one-argument form sets an empty password.
 */
package com.telteno.fspms.api.users;

import java.util.Collections;

import org.springframework.security.core.userdetails.User;

public abstract class UserUtils {
	
	public static User user(String username) {
		return user(username, "");
	}
	
	public static User user(String username, String password) {
		return new User(username, password, true, true, true, true, Collections.emptyList());
	}
}
