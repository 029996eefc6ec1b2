/*
 * Sets the admin account's password through the injected user store.
 */
package com.telteno.fspms.password;

import com.telteno.fspms.api.users.Users;

import javax.inject.Inject;

public class PasswordResetter {
	private final Users users;

	@Inject
	public PasswordResetter(final Users users) {
		this.users = users;
	}

	public void resetAdminPassword(final String newPassword) {
		// Checking existence first picks update or create, so a store without admin still gets
		// one.
		if (users.userExists("admin"))
			users.updateUser("admin", newPassword, false);
		else
			users.createUser("admin", newPassword, false);
	}
};
