package com.telteno.common.security;

/**
 * Message digest algorithms with their JCA names.
 */
public enum DigestAlgorithm {
    /**
     * MessageDigest names contain a hyphen ("SHA-256") but signature algorithm names do not
     * ("SHA256withRSA"), hence two names for each constant.
     */
    MD5("MD5", "MD5"),
    SHA1("SHA-1", "SHA1"),
    SHA256("SHA-256", "SHA256"),
    SHA512("SHA-512", "SHA512");

    private final String algorithmName;
    private final String algorithmNameForSignature;

    DigestAlgorithm(final String algorithmName, final String algorithmNameForSignature) {
        this.algorithmName = algorithmName;
        this.algorithmNameForSignature = algorithmNameForSignature;
    }

    /**
     * The name for {@link java.security.MessageDigest}, e.g. "SHA-256".
     */
    public String getAlgorithmName() {
        return algorithmName;
    }

    /**
     * The digest part of a signature algorithm name, e.g. "SHA256" in "SHA256withRSA".
     */
    public String getAlgorithmNameForSignature() {
        return algorithmNameForSignature;
    }
}
