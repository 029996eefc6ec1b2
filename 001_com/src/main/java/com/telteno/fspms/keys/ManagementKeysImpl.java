/*
 * Keeps DSA management key pairs per domain in the management_keys table and resolves which pair
 * applies to a domain by searching that domain and its ancestors in domain_tree. Reads go through
 * getKeyBytes, which returns one row for the requested public or private flag; private bytes are
 * decoded as PKCS#8 and public bytes are converted by SecurityUtils. setKeyPair locks the current
 * private key row, upserts both rows for the exact domain, then publishes a KeyPairUpdatedEvent.
 */
package com.telteno.fspms.keys;

import com.telteno.common.db.tree.TreeRepository;
import com.telteno.common.security.SecurityUtils;
import com.telteno.common.security.SignatureAlgorithm;
import com.telteno.fspms.api.keys.ManagementKeys;
import com.telteno.fspms.db.DbOperations;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("managementKeys")
@Transactional
public class ManagementKeysImpl implements ManagementKeys, ApplicationEventPublisherAware {

    private final DbOperations dbOperations;
    /**
     * Set by Spring through setApplicationEventPublisher and used only by setKeyPair.
     */
    private ApplicationEventPublisher eventPublisher;
    private final TreeRepository treeRepository;

    public ManagementKeysImpl(DbOperations dbOperations, TreeRepository treeRepository) {
        this.dbOperations = dbOperations;
        this.treeRepository = treeRepository;
    }

    @Transactional(readOnly = true)
    @Override
    public byte[] getPublicKey(long domainId) {
        return SecurityUtils.convertToOldPublicKeyFormat(getKeyBytes(true, false, domainId));
    }

    @Transactional(readOnly = true)
    @Override
    public PrivateKey getPrivateKey(long domainId) {
        return getPrivateKey(domainId, false);
    }

    /**
     * With forUpdate true the select takes a row lock, so concurrent setKeyPair calls that resolve
     * the same row wait for each other.
     */
    private PrivateKey getPrivateKey(long domainId, boolean forUpdate) {
        KeyFactory keyFactory = SecurityUtils.getStandardKeyFactory(SignatureAlgorithm.DSA);
        try {
            return keyFactory.generatePrivate(new PKCS8EncodedKeySpec(getKeyBytes(false, forUpdate, domainId)));
        } catch (InvalidKeySpecException e) {
            throw new RuntimeException(e);
        }
    }

    // Picks the key of the nearest domain on the path from the given domain up to the root.
    private byte[] getKeyBytes(boolean publicKey, boolean forUpdate, long domainId) {
        String nodePath = treeRepository.getNodePath(domainId);
        // Drops the trailing character and turns the slashes into an SQL id list, so a path such
        // as 1/5/9/ becomes 1, 5, 9.
        nodePath = nodePath.substring(0, nodePath.length() - 1);
        String ascendantIds = nodePath.replaceAll("/", ", ");
        try {
            // Descending node_path order with LIMIT 1 keeps only the row with the greatest path
            // among the matching domains, and the public flag picks which half of the pair comes
            // back.
            return dbOperations.queryForObject("SELECT key_bytes FROM management_keys mk " +
                    "JOIN domain_tree dt ON mk.domain_id = dt.id " +
                    "WHERE mk.public = ? AND dt.id IN (" + ascendantIds + ") " +
                    " ORDER BY dt.node_path DESC LIMIT 1" +
                    (forUpdate ? " FOR UPDATE" : ""), byte[].class, publicKey);
        } catch (DataAccessException e) {
            // Any DataAccessException from the query is reported as missing keys for this domain.
            throw new IllegalStateException(
                    "Management keys not found for domainId=" + domainId + ". Check that your domain is not a new host.");
        }
    }

    @Transactional
    public void setKeyPair(long domainId, KeyPair newKeyPair) {
        // Read first and under a lock, so this also throws IllegalStateException when no domain on
        // the path has keys; the old key may be an ancestor's.
        PrivateKey oldPrivateKey = getPrivateKey(domainId, true);
        // Inserts a row only when the domain has none for that flag, so the UPDATE that follows
        // finds both rows for this exact domain.
        dbOperations.batchUpdate(
                "INSERT INTO management_keys (domain_id, public, key_bytes ) SELECT ? as domain_id, ? as public, ? as key_bytes FROM dual "
                + " WHERE NOT EXISTS (SELECT domain_id FROM management_keys WHERE domain_id = ? AND public = ? FOR UPDATE)",
                Arrays.asList(
                        new Object[]{domainId, true, newKeyPair.getPublic().getEncoded(), domainId, true},
                        new Object[]{domainId, false, newKeyPair.getPrivate().getEncoded(), domainId, false}));
        dbOperations.batchUpdate(
                "UPDATE management_keys SET key_bytes = ? WHERE domain_id = ? AND public = ?",
                Arrays.asList(
                        new Object[]{newKeyPair.getPublic().getEncoded(), domainId, true},
                        new Object[]{newKeyPair.getPrivate().getEncoded(), domainId, false}));

        // Sent only after both rows are written, inside the same transaction.
        eventPublisher.publishEvent(new KeyPairUpdatedEvent(this, domainId, oldPrivateKey, newKeyPair.getPrivate()));
    }

    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }
}
