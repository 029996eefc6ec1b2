/*
 * Base for Active Directory accounts. It is a User with a blank password plus the address of the
 * AD server and the account's ObjectGuid. The factories pick the concrete subclass from the
 * AccountType. The static helpers split and check usernames written as DOMAIN\name.
 */
package com.telteno.fspms.api.users;

import com.telteno.fsa.ad.ldap.AccountType;
import com.telteno.fsa.ad.ldap.ObjectGuid;

import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;

public abstract class AdAccount extends User {

  private static final long serialVersionUID = 7734328360059247085L;

  public static AdAccount createAdAccount(String username, long domainId, String serverAddress, Collection<? extends GrantedAuthority> authorities,
                                          String objectGuid, AccountType type) {
    // Wraps the arguments in a plain User with an empty password and then defers to the type-based
    // factory.
    return createAdAccount(new User(username, domainId, "", authorities), serverAddress, objectGuid, type);
  }

  public static AdAccount createAdAccount(User user, String serverAddress, String objectGuid, AccountType type) {
    // AD_USER yields an AdUser with no parent group, AD_GROUP yields an AdGroup, and any other
    // type throws IllegalArgumentException.
    switch (type) {
      case AD_USER:
        return new AdUser(user, serverAddress, objectGuid, null);
      case AD_GROUP:
        return new AdGroup(user, serverAddress, objectGuid);
      default:
        throw new IllegalArgumentException("Wrong Account type: " + type.getId());
    }
  }

  private final String serverAddress;
  private final ObjectGuid objectGuid;

  protected AdAccount(User user, String serverAddress, String objectGuid) {
    // Copies every field of the given user except the password, which is always replaced by an
    // empty string.
    super(user.getId(), user.getUsername(), user.getDomainId(), user.hasRootDomainAccess(), "", user.getAuthorities(),
      user.getLanguage(), user.getLastSeenTime());
    this.serverAddress = serverAddress;
    this.objectGuid = ObjectGuid.objectGuid(objectGuid);
  }

  public String getServerAddress() {
    return serverAddress;
  }


  public static String resolveDomainName(String username) {
    int backslashIndex = username.indexOf("\\");
    // Returns the text before the first backslash, for example "CORP" from "CORP\alice". It
    // returns "" when there is no backslash or the name starts with one.
    return backslashIndex > 0 ? username.substring(0, backslashIndex) : "";
  }

  public static boolean isValidAdUsername(String username) {
    int backslashIndex = username.indexOf("\\");
    // The first backslash must be neither the first nor the last character: "CORP\alice" passes,
    // while "\alice" and "CORP\" fail.
    return backslashIndex > 0 && backslashIndex < (username.length() - 1);
  }

  public ObjectGuid getObjectGuid() {
    return objectGuid;
  }

  @Override
  public User changeAccessRights(long domainId, boolean hasRootDomainAccess, Collection<GrantedAuthority> authorities) {
    final User user = super.changeAccessRights(domainId, hasRootDomainAccess, authorities);
    // Rebuilds the account of the same type from the plain User that the superclass returns, so
    // the server address and guid survive. An AdUser's parent group is lost because the factory
    // passes null for it.
    return createAdAccount(user, serverAddress, objectGuid.getValue(), getType());
  }
}
