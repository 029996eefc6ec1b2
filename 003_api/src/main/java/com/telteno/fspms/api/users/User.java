/*
 * Application user built on Spring Security's User. It adds a numeric id, a single domain, a
 * root-domain access flag, a language and a last-seen time. The shorter constructors all chain
 * into the full one with defaults. changeAccessRights returns a new instance, which subclasses
 * override to keep their own type. Equality and hashing are inherited from Spring's User, which
 * compares usernames only.
 */
package com.telteno.fspms.api.users;

import com.telteno.common.lang.ObjectUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.fsa.ad.ldap.AccountItem;
import com.telteno.fsa.ad.ldap.AccountType;
import com.telteno.fspms.api.domain.operation.DomainReference;

import java.io.Serializable;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.AuthorityUtils;

public class User extends org.springframework.security.core.userdetails.User implements AccountItem, DomainReference, Serializable {

  private static final long serialVersionUID = 5715554116417790648L;
  /**
   * Used for the id, and by the two shortest constructors also for the domain id, when no real
   * value is known yet.
   */
  public static final int UNASSIGNED_ID = -1;

  private long id;
  private final long domainId;
  private final boolean hasRootDomainAccess;
  private final Language language;
  private final Instant lastSeenTime;

  public User(String username) {
    // Builds a user with id and domain -1, an empty password, no authorities, no root-domain
    // access, and no language or last-seen time.
    this(username, UNASSIGNED_ID, "", AuthorityUtils.NO_AUTHORITIES);
  }

  public User(String username, String password, Collection<? extends GrantedAuthority> authorities) {
    this(username, UNASSIGNED_ID, password, authorities);
  }

  public User(String username, long domainId, String password, Collection<? extends GrantedAuthority> authorities) {
    this(username, domainId, password, authorities, null);
  }

  public User(String username, long domainId, String password, Collection<? extends GrantedAuthority> authorities, Language language) {
    this(UNASSIGNED_ID, username, domainId, false, password, authorities, language, null);
  }

  public User(long id, String username, long domainId, boolean hasRootDomainAccess, String password,
              Collection<? extends GrantedAuthority> authorities, Language language, Instant lastSeenTime) {
    // The four true flags mark the account as enabled, not expired, with credentials not expired
    // and not locked. Spring's constructor rejects a null password, which is why the password is
    // first passed through normalizeNullToEmpty.
    super(username, StringUtils.normalizeNullToEmpty(password), true, true, true, true, authorities);
    this.id = id;
    this.domainId = domainId;
    this.hasRootDomainAccess = hasRootDomainAccess;
    this.language = language;
    this.lastSeenTime = lastSeenTime;
  }

  public long getId() {
    return id;
  }

  public long getDomainId() {
    return domainId;
  }

  @Override
  public Set<Long> getDomainIds() {
    return Collections.singleton(domainId);
  }

  public boolean hasRootDomainAccess() {
    return hasRootDomainAccess;
  }

  public boolean isReadOnly() {
    // True only when the authority set is exactly the single ROLE_HELPDESK authority. A user
    // holding both helpdesk and admin roles is not read-only.
    return getAuthorities().equals(UserService.HELPDESK_ROLE);
  }

  public Language getLanguage() {
    return language;
  }

  public Instant getLastSeenTime() {
    return lastSeenTime;
  }

  @Override
  public String toString() {
    return ObjectUtils.reflectionToString(this);
  }

  /**
   * The id is the only mutable field. It does not affect equals or hashCode, which depend on the
   * username.
   */
  public void setId(long id) {
    this.id = id;
  }

  public AccountType getType() {
    return AccountType.BUILT_IN_USER;
  }

  public User changeAccessRights(long domainId, boolean hasRootDomainAccess, Collection<GrantedAuthority> authorities) {
    // Keeps the id, username, password and language, but resets the last-seen time to null and
    // always returns a plain User.
    return new User(id, getUsername(), domainId, hasRootDomainAccess, getPassword(), authorities, language, null);
  }

  public String getFullUsername() {
    return getUsername();
  }
}
