/*
 * Builds and reads credential maps keyed by the constant names ID, USERNAME and PASSWORD, as the
 * enum's toString returns them.
 */
package com.telteno.fspms.db.migration;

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

    /**
     * Returns null both when the key is missing and when its value is not a String, so callers
     * cannot tell the two cases apart.
     */
    public static String getParameter(CredentialParameters parameter, Map<String, Object> entry) {
        Object object = entry.get(parameter.toString());
        if (object != null && object instanceof String) {
            return (String)object;
        }
        return null;
    }
}
