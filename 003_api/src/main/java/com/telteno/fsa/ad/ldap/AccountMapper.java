package com.telteno.fsa.ad.ldap;

import java.util.Arrays;
import java.util.List;

import javax.naming.directory.Attributes;

import static com.telteno.fsa.ad.ldap.LdapItemMapper.DISTINGUISHED_NAME;
import static com.telteno.fsa.ad.ldap.LdapItemMapper.OBJECT_CLASS;
import static com.telteno.fsa.ad.ldap.LdapItemMapper.OBJECT_GUID;

/**
 * Maps Active Directory users and groups of one domain to {@link Account}s named
 * "DOMAIN\\sAMAccountName". Entries without sAMAccountName, distinguishedName or objectGUID are
 * skipped.
 */
public class AccountMapper implements AttributeMapper<Account> {

    private static final long serialVersionUID = 3032561185306946025L;

    private static final String SAM_ACCOUNT_NAME = "sAMAccountName";
    private static final String OBJECT_SID = "objectSid";
    private static final String PRIMARY_GROUP_ID = "primaryGroupID";

    /**
     * Every attribute apply reads must be listed here, or the search does not return it. Entries
     * then get skipped or lose their SID or type.
     */
    private static final List<String> ATTRIBUTES = Arrays.asList(SAM_ACCOUNT_NAME, DISTINGUISHED_NAME, OBJECT_GUID,
            OBJECT_SID, PRIMARY_GROUP_ID, OBJECT_CLASS);

    private final String domainName;

    public AccountMapper(String domainName) {
        this.domainName = domainName;
    }

    @Override
    public List<String> getAttributes() {
        return ATTRIBUTES;
    }

    @Override
    public Account apply(Attributes attributes) {
        String accountName = LdapItemMapper.getString(attributes, SAM_ACCOUNT_NAME);
        String dn = LdapItemMapper.getString(attributes, DISTINGUISHED_NAME);
        String guid = LdapItemMapper.getGuid(attributes);
        // Returning null skips the entry.
        if (accountName == null || dn == null || guid == null) {
            return null;
        }
        // The SID is used only when the value comes back as bytes. Any other form gives a null
        // SID, and so an empty primary group SID.
        Object sid = LdapItemMapper.getValue(attributes, OBJECT_SID);
        // Any objectClass value "group" makes a group; every other entry is taken as a user.
        AccountType type = LdapItemMapper.hasValue(attributes, OBJECT_CLASS, "group")
                ? AccountType.AD_GROUP : AccountType.AD_USER;
        // '\\' is a single backslash, giving "DOMAIN\\name".
        return new Account(domainName + '\\' + accountName, dn, guid, type,
                sid instanceof byte[] ? (byte[]) sid : null, LdapItemMapper.getString(attributes, PRIMARY_GROUP_ID));
    }

    /**
     * Returns the SID of the account's primary group, e.g. "S-1-5-21-1004336348-1177238915-682003330-513":
     * the account's own SID with its last part (the RID) replaced by primaryGroupID. The primary
     * group does not list the account among its members, so it is searched by this SID. Returns
     * "" when the account has no SID or primary group.
     */
    public static String getPrimaryGroupSidString(Account account) {
        byte[] sid = account.getObjectSid();
        // Binary SID: revision, sub-authority count, 6-byte big endian authority, then 4-byte
        // little endian sub-authorities.
        if (sid == null || sid.length < 8 || account.getPrimaryGroupId() == null) {
            return "";
        }
        // & 0xff reads the byte as unsigned 0..255.
        int subAuthorityCount = sid[1] & 0xff;
        // Needs 8 header bytes plus 4 per sub-authority, e.g. 5 sub-authorities need 28 bytes.
        if (subAuthorityCount == 0 || sid.length < 8 + 4 * subAuthorityCount) {
            return "";
        }
        long authority = 0;
        // Bytes 2 to 7 are big endian, so 00 00 00 00 00 05 gives 5.
        for (int i = 2; i < 8; i++) {
            authority = (authority << 8) | (sid[i] & 0xff);
        }
        StringBuilder result = new StringBuilder("S-").append(sid[0] & 0xff).append('-').append(authority);
        // Stops before the last sub-authority, the account's RID, which primaryGroupID replaces
        // below.
        for (int i = 0; i < subAuthorityCount - 1; i++) {
            int offset = 8 + 4 * i;
            // Little endian, masked as long so values of 2^31 and above stay positive. Bytes 01 02
            // 00 00 give 513.
            long subAuthority = (sid[offset] & 0xffL) | (sid[offset + 1] & 0xffL) << 8
                    | (sid[offset + 2] & 0xffL) << 16 | (sid[offset + 3] & 0xffL) << 24;
            result.append('-').append(subAuthority);
        }
        // Trimmed so surrounding whitespace in the attribute value does not end up in the SID.
        return result.append('-').append(account.getPrimaryGroupId().trim()).toString();
    }
}
