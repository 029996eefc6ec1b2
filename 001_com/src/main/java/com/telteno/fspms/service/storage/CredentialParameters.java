/*
 * Names the three keys of a credential entry map, and builds, reads and writes such maps using
 * each constant's toString name, so every store and lookup agrees on the key strings.
 */
package com.telteno.fspms.service.storage;

import java.util.HashMap;
import java.util.Map;

public enum CredentialParameters {
    ID,
    USERNAME,
    PASSWORD;

    public static Map<String, Object> newCredentialsEntry(String id, String username, String password) {
        Map<String, Object> entry = new HashMap<>();
        entry.put(ID.toString(), id);
        entry.put(USERNAME.toString(), username);
        entry.put(PASSWORD.toString(), password);
        return entry;
    }

    public static String getParameter(CredentialParameters parameter, Map<String, Object> entry) {
        return getParameter(parameter, entry, null);
    }

    /**
     * A missing key or a value that is not a String both yield defaultValue rather than failing on
     * a cast.
     */
    public static String getParameter(CredentialParameters parameter, Map<String, Object> entry, String defaultValue) {
        Object o = entry.get(parameter.toString());
        return (o instanceof String) ? (String) o : defaultValue;
    }

    public static void setParameter(Map<String, Object> entry, CredentialParameters parameter, Object value) {
        entry.put(parameter.toString(), value);
    }
}
