/*
 * Contract to store maps by their ID, fetch or remove them by ID, and re-encrypt all data under a
 * new private key.
 */
package com.telteno.fspms.service.storage;

import com.telteno.common.util.NotFoundException;

import java.security.PrivateKey;
import java.util.Map;

public interface SecureStorage {
    void saveOrUpdate(Map<String, Object> entry);

    Map<String, Object> getEntry(String entryId) throws NotFoundException;

    void removeEntry(String entryId) throws NotFoundException;

    void changeEncryptionKey(PrivateKey oldKey, PrivateKey newKey);
}
