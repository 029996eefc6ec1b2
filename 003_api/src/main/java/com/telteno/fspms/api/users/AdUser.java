/*
 * Active Directory user account that may belong to a parent AdGroup. A member built through
 * createGroupMember takes its access rights and server address from that group. The full username
 * then names the group.
 */
package com.telteno.fspms.api.users;

import com.telteno.fsa.ad.ldap.AccountType;

import java.util.Objects;

public class AdUser extends AdAccount {

  private static final long serialVersionUID = -383949207627575675L;

  private final AdGroup parent;

  AdUser(User user, String serverAddress, String objectGuid, AdGroup parent) {
    super(user, serverAddress, objectGuid);
    this.parent = parent;
  }

  @Override
  public AccountType getType() {
    return AccountType.AD_USER;
  }


  public AdGroup getParent() {
    return parent;
  }

  public static AdUser createGroupMember(User user, String objectGuid, AdGroup parent) {
    Objects.requireNonNull(parent);
    // The id, username, language and last-seen time come from the user. The domain, root-domain
    // access, authorities and server address come from the parent, and the password is empty.
    return new AdUser(new User(user.getId(), user.getUsername(), parent.getDomainId(), parent.hasRootDomainAccess(), "", parent.getAuthorities(),
      user.getLanguage(), user.getLastSeenTime()),
      parent.getServerAddress(), objectGuid, parent);
  }

  @Override
  public String getFullUsername() {
    if (parent == null) {
      return super.getFullUsername();
    }
    // For example, user "alice" in group "Admins" gives "alice (Admins)".
    return getUsername() + " (" + parent.getUsername() + ")";
  }
}
