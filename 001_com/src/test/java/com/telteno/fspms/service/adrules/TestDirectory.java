/*
 * Helpers for the test directory: its URL, base DN and domain, the administrator credentials, GUID
 * lookup by DN, and edits of its entries. GUIDs are read through LdapDirectoryServiceImpl, the
 * class under test, while edits go through plain JNDI. Every edit opens its own bound LdapContext
 * as the administrator, runs one action and closes the context, so nothing is held between calls.
 */
package com.telteno.fspms.service.adrules;

import com.telteno.fsa.ad.ldap.Credentials;
import com.telteno.fsa.ad.ldap.LdapException;
import com.telteno.fsa.ad.ldap.LdapItem;
import com.telteno.fsa.ad.ldap.PlainTextCredentials;

import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.BasicAttributes;
import javax.naming.ldap.BasicControl;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

/**
 * The Active Directory domain controller made by src/test/resources/ldap/start-samba-ad.sh on 127.0.0.1.
 */
public final class TestDirectory {

    public static final String URL = "ldap://127.0.0.1";
    public static final String BASE_DN = "DC=example,DC=test";
    public static final String DOMAIN = "EXAMPLE";

    private TestDirectory() {
    }

    public static Credentials admin() {
        return PlainTextCredentials.credentials("EXAMPLE\\Administrator", "Adm1n-Passw0rd".toCharArray());
    }

    public static String url(String dn) {
        return URL + "/" + dn;
    }

    public static String guid(String dn) throws LdapException {
        // Searches from the domain root by exact DN; get(0) throws IndexOutOfBoundsException when
        // no entry has that DN.
        List<LdapItem> items = new LdapDirectoryServiceImpl().query(URL, admin(), "(distinguishedName=" + dn + ")");
        return items.get(0).getObjectGuid();
    }

    /**
     * Adds an organizational unit or a computer, e.g. "OU=Sales,DC=example,DC=test" or "CN=PC1,OU=Sales,...".
     */
    public static void add(String dn) throws NamingException {
        // Only the prefix decides: a DN starting with CN= makes a computer, anything else an
        // organizational unit.
        boolean computer = dn.startsWith("CN=");
        BasicAttributes attributes = new BasicAttributes("objectClass", computer ? "computer" : "organizationalUnit", true);
        if (computer) {
            // The account name is the CN value plus $, so "CN=PC1,OU=Sales,..." gives "PC1$";
            // indexOf(',') needs the DN to have a parent part.
            attributes.put("sAMAccountName", dn.substring(3, dn.indexOf(',')) + "$");
        }
        // The new subcontext is closed at once, since only the entry is needed.
        edit(context -> context.createSubcontext(dn, attributes).close());
    }

    public static void rename(String dn, String newDn) throws NamingException {
        edit(context -> context.rename(dn, newDn));
    }

    public static void delete(String dn) throws NamingException {
        edit(context -> context.destroySubcontext(dn));
    }

    /**
     * Deletes the entry with everything below it (the Tree Delete control of Active Directory).
     */
    public static void deleteTree(String dn) throws NamingException {
        edit(context -> {
            // The control is marked critical, so the server must apply it or refuse the delete; it
            // is set on this one-off context only.
            context.setRequestControls(new Control[]{new BasicControl("1.2.840.113556.1.4.805", true, null)});
            context.destroySubcontext(dn);
        });
    }

    private interface Edit {
        void run(LdapContext context) throws NamingException;
    }

    private static void edit(Edit edit) throws NamingException {
        Hashtable<String, Object> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, URL);
        env.put(Context.SECURITY_PRINCIPAL, admin().getUsername());
        // JNDI takes the password as a String, so the char array is copied into one.
        env.put(Context.SECURITY_CREDENTIALS, new String(admin().getPassword()));
        LdapContext context = new InitialLdapContext(env, null);
        try {
            // The finally block closes the context even when the action throws.
            edit.run(context);
        } finally {
            context.close();
        }
    }
}
