/*
 * Reads one stored entry when constructed and keeps its username and password as fixed Credentials
 * values.
 */
package com.telteno.fspms.service.storage;

import com.telteno.common.util.NotFoundException;
import com.telteno.fsa.ad.ldap.Credentials;

import java.util.Map;
import java.util.Objects;

import static com.telteno.fspms.service.storage.CredentialParameters.PASSWORD;
import static com.telteno.fspms.service.storage.CredentialParameters.USERNAME;
import static com.telteno.fspms.service.storage.CredentialParameters.getParameter;

public class EncryptedCredentials implements Credentials {

    private final String username;
    private final char[] password;

    /**
     * Throws the storage's NotFoundException when no entry has this id. A missing or non-String
     * username or password becomes empty, so getPassword returns an empty array, never null.
     */
    public EncryptedCredentials(SecureStorage secureStorage, String credentialsId) throws NotFoundException {
        Objects.requireNonNull(credentialsId);
        Map<String, Object> entry = secureStorage.getEntry(credentialsId);
        this.username = getParameter(USERNAME, entry, "");
        this.password = getParameter(PASSWORD, entry, "").toCharArray();
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public char[] getPassword() {
        return password;
    }

}
