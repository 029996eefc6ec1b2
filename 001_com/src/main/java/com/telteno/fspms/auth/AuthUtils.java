/*
 * Answers who the current caller is by reading the Spring Security context, falling back to
 * database lookups by user name when the principal is not a User object. With no authentication at
 * all, the built-in FSPMS user stands in, and FSPMS_USER lets code run under that identity through
 * SecurityContextUtils. The methods build on each other: the node path uses root access and the
 * domain id, and the domain id uses the system-user name fallback.
 */
package com.telteno.fspms.auth;

import com.telteno.common.lang.ThrowableCallable;
import com.telteno.common.lang.ThrowableRunnable;
import com.telteno.commons.java.spring.security.SecurityContextUtils;
import com.telteno.fspms.api.users.Language;
import com.telteno.fspms.api.users.User;
import com.telteno.fspms.users.BuiltinUser;
import com.google.common.collect.ImmutableSet;

import java.util.Optional;
import java.util.Set;

import org.springframework.jdbc.core.JdbcOperations;
import org.springframework.jdbc.core.SingleColumnRowMapper;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

public abstract class AuthUtils {
  /**
   * Holds both the admin and the internal-user role, and serves as the authorities of FSPMS_USER.
   */
  public static final Set<GrantedAuthority> INTERNAL_USER_ROLE = ImmutableSet.of(new SimpleGrantedAuthority("ROLE_ADMIN"), new SimpleGrantedAuthority("ROLE_INTERNAL_USER"));

  private static final int UNKNOWN_DOMAIN_ID = -1;

  /**
   * System identity with domain id -1, so the JdbcOperations domain lookup resolves its real
   * domain from the users table by name.
   */
  public static final Authentication FSPMS_USER = new UsernamePasswordAuthenticationToken(
      new User(BuiltinUser.FSPMS.getUserId(), BuiltinUser.FSPMS.getUserName(), UNKNOWN_DOMAIN_ID, true, "", INTERNAL_USER_ROLE, Language.EN, null),
      "",
      INTERNAL_USER_ROLE
  );

  /**
   * An authentication whose principal is not a User is resolved by user name in the users table,
   * and queryForObject throws unless exactly one row matches. Without any authentication, the
   * built-in FSPMS id is returned without a query.
   */
  public static long getAuthenticatedUserId(JdbcOperations jdbcOperations) {
    return getAuthenticatedUser()
        .map(User::getId)
        .orElseGet(() -> {
          String userName = getAuthenticatedUserName();

          if (userName == null) {
            return BuiltinUser.FSPMS.getUserId();
          }

          return jdbcOperations.queryForObject(
              "SELECT id FROM users WHERE username = ?",
              new SingleColumnRowMapper<>(Long.class),
              userName
          );
        });
  }

  /**
   * The -1 filter sends the system user to the database as well; with no authentication, the
   * lookup uses the FSPMS user name.
   */
  public static long getAuthenticatedUserDomainId(JdbcOperations jdbcOperations) {
    return getAuthenticatedUser()
        .map(User::getDomainId)
        .filter(id -> id != UNKNOWN_DOMAIN_ID)
        .orElseGet(() -> {
          String userName = getAuthenticatedOrSystemUserName();

          return jdbcOperations.queryForObject(
              "SELECT domain_id FROM users WHERE username = ?",
              Long.class,
              userName
          );
        });
  }

  /**
   * Unlike the JdbcOperations variant, this returns -1 for FSPMS_USER and throws when the
   * principal is not a User.
   */
  public static long getAuthenticatedUserDomainId() {
    return getAuthenticatedUser()
        .map(User::getDomainId)
        .orElseThrow(() -> new IllegalStateException("No authenticated user found"));
  }

  public static String getAuthenticatedOrSystemUserName() {
    String userName = getAuthenticatedUserName();

    if (userName == null) {
      userName = BuiltinUser.FSPMS.getUserName();
    }

    return userName;
  }

  /**
   * Root-domain users get the empty path without any query; others get the node_path of their
   * domain's domain_tree row.
   */
  public static String getAuthenticatedUserNodePath(JdbcOperations jdbcOperations) {
    if (authenticatedUserHasRootDomainAccess()) {
      return "";
    }

    Long userDomainId = getAuthenticatedUserDomainId(jdbcOperations);

    return jdbcOperations.queryForObject(
        "SELECT node_path FROM domain_tree WHERE id = ?",
        String.class,
        userDomainId
    );
  }

  public static String getAuthenticatedUserName() {
    Authentication authentication = SecurityContextHolder.getContext().getAuthentication();

    if (authentication != null) {
      return authentication.getName();
    }

    return null;
  }

  public static Optional<User> getAuthenticatedUser() {
    Authentication authentication = SecurityContextHolder.getContext().getAuthentication();

    if (authentication != null && authentication.getPrincipal() instanceof User) {
      return Optional.of((User)authentication.getPrincipal());
    }

    return Optional.empty();
  }

  public static boolean authenticatedUserHasRootDomainAccess() {
    return getAuthenticatedUser().map(User::hasRootDomainAccess).orElse(false);
  }

  /**
   * True only for a writable user with root domain access, and false when no User principal is
   * present.
   */
  public static boolean authenticatedUserHasH2Rights() {
    return getAuthenticatedUser().map(u -> u.hasRootDomainAccess() && !u.isReadOnly()).orElse(false);
  }

  /**
   * Swaps in FSPMS_USER for the duration of the call via SecurityContextUtils.
   */
  public static <Ex extends Throwable> void runAsSystemUser(ThrowableRunnable<Ex> runnable) throws Ex {
    SecurityContextUtils.runAs(FSPMS_USER, runnable);
  }

  public static <V, Ex extends Throwable> V getAsSystemUser(ThrowableCallable<V, Ex> callable) throws Ex {
    return SecurityContextUtils.getAs(FSPMS_USER, callable);
  }

}
