/*
 * Holds a username and password for the Credentials interface. The static credentials factory only
 * calls the constructor, and neither value is checked for null.
 */
package com.telteno.fsa.ad.ldap;

/**
 * Credentials held in memory as given. The password array is kept, not copied.
 */
public class PlainTextCredentials implements Credentials {

    private static final long serialVersionUID = 4125783209658614087L;

    private final String username;
    private final char[] password;

    public PlainTextCredentials(String username, char[] password) {
        this.username = username;
        this.password = password;
    }

    public static PlainTextCredentials credentials(String username, char[] password) {
        return new PlainTextCredentials(username, password);
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public char[] getPassword() {
        // The caller gets the same array, so clearing it also clears the password these
        // credentials hold.
        return password;
    }
}
