/*
 * Turns an Active Directory rule's container GUID into an LDAP URL. It queries the rule's domain
 * controller with the given credentials for an object whose objectGUID matches, then puts the
 * found entry's DN into a URL built from the controller address.
 */
package com.telteno.fspms.service.adrules;

import com.telteno.common.util.ResourceUtils;
import com.telteno.fsa.ad.ldap.Credentials;
import com.telteno.fsa.ad.ldap.LdapDirectoryService;
import com.telteno.fsa.ad.ldap.LdapException;
import com.telteno.fsa.ad.ldap.LdapItem;
import com.telteno.fsa.ad.ldap.LdapUrl;
import com.telteno.fsa.ad.ldap.ObjectGuid;
import com.telteno.fspms.api.adrules.AdRule;

import java.util.List;

public class AdContainerAddressResolver {
    private final LdapDirectoryService ldapDirectory;

    public AdContainerAddressResolver(LdapDirectoryService ldapDirectory) {
        this.ldapDirectory = ldapDirectory;
    }

    public String getAddress(AdRule rule, Credentials credentials) throws LdapException {
        List<LdapItem> items = ldapDirectory.query(rule.getDomainController(), credentials,
                "(objectGUID=" + getContainerGuid(rule) + ")");
        // Only the first match is used. With no match, an LdapException carries the
        // containerNotFound resource message with the rule's raw GUID, not the escaped filter
        // value.
        if (items.size() > 0) {
            LdapUrl ldapUrl = LdapUrl.createLdapUrl(rule.getDomainController());
            ldapUrl.setDn(items.get(0).getDn());
            return ldapUrl.getUrl();
        } else {
            throw new LdapException(
                    ResourceUtils.getResourceString("containerNotFound", rule.getContainerGuid())
            );
        }
    }

    private String getContainerGuid(AdRule rule) {
        return ObjectGuid.objectGuid(rule.getContainerGuid()).getValueWithBackslashes();
    }
}
