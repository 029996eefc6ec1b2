/*
 * Spring application event that carries a domain id, the private key in force before a key-pair
 * change and the key replacing it; ManagementKeysImpl.setKeyPair publishes it after writing both
 * new key rows.
 */
package com.telteno.fspms.keys;

import java.security.PrivateKey;

import org.springframework.context.ApplicationEvent;

/**
 * Published when a key pair is being replaced with another one.
 */
public class KeyPairUpdatedEvent extends ApplicationEvent {

    private static final long serialVersionUID = -967651671494861021L;

    private final long domainId;
    /**
     * Resolved by walking up the domain tree, so it can be an ancestor domain's key when the
     * domain had none of its own.
     */
    private final PrivateKey oldPrivateKey;
    private final PrivateKey newPrivateKey;

    public KeyPairUpdatedEvent(Object source, long domainId, PrivateKey oldPrivateKey, PrivateKey newPrivateKey) {
        super(source);
        this.domainId = domainId;
        this.oldPrivateKey = oldPrivateKey;
        this.newPrivateKey = newPrivateKey;
    }

    public long getDomainId() {
        return domainId;
    }

    public PrivateKey getOldPrivateKey() {
        return oldPrivateKey;
    }

    public PrivateKey getNewPrivateKey() {
        return newPrivateKey;
    }
}
