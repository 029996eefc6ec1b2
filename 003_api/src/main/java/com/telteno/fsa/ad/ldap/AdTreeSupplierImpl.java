package com.telteno.fsa.ad.ldap;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;

/**
 * Builds the tree from one subtree search: every found entry is attached to its nearest found
 * ancestor, so entries below objects that are not containers still show up.
 */
public class AdTreeSupplierImpl implements AdTreeSupplier {

    /**
     * System containers that Active Directory Users and Computers hides by default
     * (showInAdvancedViewOnly) are left out.
     */
    private static final String CONTAINERS_FILTER = "(&(!(showInAdvancedViewOnly=TRUE))"
            + "(|(objectClass=domainDNS)(objectClass=organizationalUnit)(objectClass=container)))";
    /**
     * Same as CONTAINERS_FILTER, plus computers.
     */
    private static final String CONTAINERS_AND_COMPUTERS_FILTER = "(&(!(showInAdvancedViewOnly=TRUE))"
            + "(|(objectClass=domainDNS)(objectClass=organizationalUnit)(objectClass=container)(objectCategory=computer)))";

    private final LdapDirectoryService ldapDirectoryService;

    public AdTreeSupplierImpl(LdapDirectoryService ldapDirectoryService) {
        this.ldapDirectoryService = ldapDirectoryService;
    }

    @Override
    public LdapItem getTree(String containerUrl, Credentials credentials, boolean containersOnly) throws LdapException {
        List<LdapItem> items = ldapDirectoryService.query(containerUrl, credentials,
                containersOnly ? CONTAINERS_FILTER : CONTAINERS_AND_COMPUTERS_FILTER);
        // An empty DN means the URL names no base entry; the topmost found entry is then taken as
        // root.
        String rootDn = LdapUrl.createLdapUrl(containerUrl).getDn();
        try {
            // LdapName keys match DNs that differ only in case or spacing. The linked map keeps
            // search order, which becomes the order of children.
            Map<LdapName, LdapItem> itemsByDn = new LinkedHashMap<>();
            for (LdapItem item : items) {
                itemsByDn.put(new LdapName(item.getDn()), item);
            }
            LdapName rootName = rootDn.isEmpty() ? getTopmost(itemsByDn) : new LdapName(rootDn);
            LdapItem root = itemsByDn.get(rootName);
            if (root == null) {
                // The root itself was not among the results, e.g. it is hidden by the filter.
                throw new LdapException("error.unknown");
            }
            for (Map.Entry<LdapName, LdapItem> entry : itemsByDn.entrySet()) {
                LdapName name = entry.getKey();
                // startsWith compares from the right end of the DN, so this keeps only entries
                // below the root. Entries outside it are dropped.
                if (!name.equals(rootName) && name.startsWith(rootName)) {
                    getParent(name, itemsByDn).addChild(entry.getValue());
                }
            }
            return root;
        } catch (InvalidNameException e) {
            throw new LdapException("error.unknown");
        }
    }

    /**
     * The root always exists, so the walk up from a descendant ends at the root at the latest.
     */
    private static LdapItem getParent(LdapName name, Map<LdapName, LdapItem> itemsByDn) {
        LdapItem parent = null;
        // getPrefix drops RDNs from the left. For OU=a,OU=b,DC=x it tries OU=b,DC=x first, then
        // DC=x.
        for (int size = name.size() - 1; parent == null; size--) {
            parent = itemsByDn.get((LdapName) name.getPrefix(size));
        }
        return parent;
    }

    private static LdapName getTopmost(Map<LdapName, LdapItem> itemsByDn) {
        // The entry with the fewest RDNs wins. With no entries it returns null, get(null) finds
        // nothing, and getTree throws.
        LdapName topmost = null;
        for (LdapName name : itemsByDn.keySet()) {
            if (topmost == null || name.size() < topmost.size()) {
                topmost = name;
            }
        }
        return topmost;
    }
}
