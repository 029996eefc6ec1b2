package com.telteno.fspms.api.users;

import com.telteno.common.monitoring.Monitored;
import com.telteno.common.util.FCollections;
import com.telteno.commons.java.spring.security.AdminIsRoot;
import com.telteno.fspms.api.security.UserOwnsDomains;
import com.telteno.fspms.api.security.UserOwnsUser;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.springframework.security.access.annotation.Secured;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

@Monitored
public interface UserService {
  /**
   * Single-role sets; User.isReadOnly compares authorities against HELPDESK_ROLE by set equality.
   */
  Set<GrantedAuthority> ADMIN_ROLE =  Collections.unmodifiableSet(FCollections.asSet(new GrantedAuthority[]{new SimpleGrantedAuthority("ROLE_ADMIN")}));
  Set<GrantedAuthority> HELPDESK_ROLE =  Collections.unmodifiableSet(FCollections.asSet(new GrantedAuthority[]{new SimpleGrantedAuthority("ROLE_HELPDESK")}));


  /**
   * Creates a user with the given username and password
   *
   * @param userDetails - the details for new user
   */
  @Secured("ROLE_ADMIN")
  void createUser(@UserOwnsDomains UserDetails userDetails);

  /**
   * Deletes a user with the given username
   *
   * @param username - the username for which to remove user
   */
  @Secured({"ROLE_ADMIN"})
  void deleteUser(@UserOwnsUser String username);

  /**
   * Updates an existing user.
   *
   * @param user - the User object representing an existing user that will be updated.
   */
  @Secured({"ROLE_ADMIN"})
  void updateUser(@UserOwnsUser UserDetails user);

  /**
   * Checks if user with given username exists
   *
   * @param username - the username to check if exists
   * @return true if user with given username exists, false otherwise
   */
  boolean userExists(String username);

  /**
   * Can be used to check if the AD user is correctly added to PMS db.
   *
   * @param username - the username to check
   * @param serverAddress - the AD logonserver IP address
   * @return true if AD user exists
   */
  boolean adUserExists(String username, String serverAddress);

  /**
   * Changes the language of a current user.
   * <p/>
   * Note: you can only change your own language
   *
   * @param language - new language
   */
  void changeLanguage(Language language);

  /**
   * Changes the password of a user to a given value.
   *
   * @param username    - the username of user
   * @param newPassword - the new password to be set
   */
  void changePassword(String username, String newPassword);

  /**
   * Returns the User object representing user with given username
   *
   * @param username - the username of user
   */
  User loadUserByUsername(@UserOwnsUser String username);

  /**
   * Returns the User object representing authenticated user
   */
  User getAuthenticatedUser();

  /**
   * Returns a list of all users.
   */
  List<User> getUsers();

  /**
   * Returns a list of AD group members.
   */
  List<AdUser> getGroupMembers(long groupId);

  /**
   * Resets given user to use given password and role.
   *
   * @param username - username, which details should be reset
   * @param domainId - domain which the user belongs to
   * @param password - password to set as admin administration password.
   */
  @Secured({"ROLE_ADMIN"})
  @AdminIsRoot
  void resetUserAccount(String username, long domainId, String password, Collection<? extends GrantedAuthority> authorities);

}
