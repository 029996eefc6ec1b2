/*
 * Creates management key pairs from one DSA KeyPairGenerator set up in the constructor with a
 * 1024-bit key size. Every generateKeyPair call reuses that generator and its randomness source. A
 * new instance draws fresh seed bytes first.
 */
package com.telteno.fspms.keys;

import com.telteno.common.security.SecurityUtils;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;

public final class ManagementKeysGeneratorImpl implements ManagementKeysGenerator {
    private static final int MANAGEMENT_KEY_SIZE = 1024;

    private final KeyPairGenerator generator;

    public ManagementKeysGeneratorImpl() {
        // getSeed takes a byte count, so 40 * Byte.SIZE requests 320 seed bytes.
        final byte[] seed = SecureRandom.getSeed(40 * Byte.SIZE);
        final SecureRandom secureRandom = new SecureRandom(seed);
        generator = SecurityUtils.getStandardKeyPairGenerator(SecurityUtils.SignatureAlgorithm.DSA);
        generator.initialize(MANAGEMENT_KEY_SIZE, secureRandom);
    }

    @Override
    public KeyPair generateKeyPair() {
        return generator.generateKeyPair();
    }

}
