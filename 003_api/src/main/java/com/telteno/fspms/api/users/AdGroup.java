/*
 * Active Directory group account. It adds nothing beyond AdAccount except reporting
 * AccountType.AD_GROUP as its type.
 */
package com.telteno.fspms.api.users;

import com.telteno.fsa.ad.ldap.AccountType;

import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;

public class AdGroup extends AdAccount {

  private static final long serialVersionUID = 4446747712734747233L;

  public static AdGroup createAdGroup(String username, long domainId, String serverAddress, Collection<? extends GrantedAuthority> authorities,
                                      String objectGuid) {
    // The cast holds because the factory constructs an AdGroup whenever the type is AD_GROUP.
    return (AdGroup) createAdAccount(username, domainId, serverAddress, authorities, objectGuid, AccountType.AD_GROUP);
  }


  public AdGroup(User user, String serverAddress, String objectGuid) {
    super(user, serverAddress, objectGuid);
  }

  @Override
  public AccountType getType() {
    return AccountType.AD_GROUP;
  }

}
