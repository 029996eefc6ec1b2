/*
 * Creates DSA key pairs of a fixed 1024-bit size from one generator that is set up once in the
 * constructor.
 */
package com.telteno.common.security.keys;

import com.telteno.common.security.SecurityUtils;
import com.telteno.common.security.SignatureAlgorithm;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;

/**
 * DSA management keys of 1024 bits, the size hosts verify with SHA1withDSA.
 */
public final class ManagementKeysGeneratorImpl implements ManagementKeysGenerator {

    private static final int MANAGEMENT_KEY_SIZE = 1024;

    private final KeyPairGenerator generator;

    public ManagementKeysGeneratorImpl() {
        generator = SecurityUtils.getStandardKeyPairGenerator(SignatureAlgorithm.DSA);
        // A single SecureRandom is given once at initialization, and every later pair draws from
        // it.
        generator.initialize(MANAGEMENT_KEY_SIZE, new SecureRandom());
    }

    /**
     * Synchronized because all callers share the one KeyPairGenerator instance.
     */
    @Override
    public synchronized KeyPair generateKeyPair() {
        return generator.generateKeyPair();
    }
}
