/*
 * Service contract for managing login accounts and the role sets granted to them. Through Spring
 * Security's @Secured, creating, deleting and updating users requires ROLE_ADMIN and initTestUsers
 * requires ROLE_INTERNAL_USER. Lookups, listing and changing one's own password carry no role
 * annotation.
 */
package com.telteno.fspms.api.users;

import com.telteno.common.util.FCollections;

import java.util.List;
import java.util.Set;

import org.springframework.security.access.annotation.Secured;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.User;

public interface Users {

	/**
	 * Holds both ROLE_ADMIN and ROLE_INTERNAL_USER, so a user granted this set passes the
	 * admin-only checks as well as the internal-user check on initTestUsers.
	 */
	public static final Set<GrantedAuthority> INTERNAL_USER_ROLE = FCollections.asSet(new GrantedAuthority[] {
			new SimpleGrantedAuthority("ROLE_ADMIN"), 
			new SimpleGrantedAuthority("ROLE_INTERNAL_USER")});
    public static Set<GrantedAuthority> ADMIN_ROLE = FCollections.asSet(new GrantedAuthority[] {
        new SimpleGrantedAuthority("ROLE_ADMIN")});
    public static Set<GrantedAuthority> HELPDESK_ROLE = FCollections.asSet(new GrantedAuthority[] {
        new SimpleGrantedAuthority("ROLE_HELPDESK")});

    @Secured(value = "ROLE_INTERNAL_USER")
	public void initTestUsers();

	@Secured(value = "ROLE_ADMIN")
	public void createUser(String login, String password, boolean isReadOnly);

	@Secured(value = "ROLE_ADMIN")
	public void deleteUser(String login);

	@Secured(value = "ROLE_ADMIN")
	public void updateUser(String login, String password, boolean isReadOnly);

	public boolean userExists(String userName);

	public boolean isReadOnlyUser(String username);

	public void changePasswordForCurrentUser(String oldPassword, String newPassword);

	public List<User> getUsers();

    public User getUserProperties(String login);
}
