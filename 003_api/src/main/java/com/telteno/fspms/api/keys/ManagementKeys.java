/*
 * Declares per-master-id key operations: storing a key pair and reading the private key require
 * ROLE_ADMIN under AdminIsRoot, while getPublicKey carries no role annotation and returns bytes.
 */
package com.telteno.fspms.api.keys;

import com.telteno.common.monitoring.Monitored;
import com.telteno.commons.java.spring.security.AdminIsRoot;

import java.security.KeyPair;
import java.security.PrivateKey;

import org.springframework.security.access.annotation.Secured;

@Monitored
public interface ManagementKeys {

    @Secured({ "ROLE_ADMIN" }) @AdminIsRoot
    public void setKeyPair(long forMasterId, KeyPair keys);

    @Secured({ "ROLE_ADMIN" }) @AdminIsRoot
    public PrivateKey getPrivateKey(long forMasterId);


    /**
     * @return Public key for given company.
     */
    public byte[] getPublicKey(long forMasterId);
}
