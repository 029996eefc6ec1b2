package com.telteno.common.security;

/**
 * Public key algorithms with the signature algorithm used by default for each.
 */
public enum SignatureAlgorithm {
    DSA("DSA", DigestAlgorithm.SHA1),
    RSA("RSA", DigestAlgorithm.SHA256);

    private final String algorithmName;
    private final DigestAlgorithm standardDigest;

    SignatureAlgorithm(final String algorithmName, final DigestAlgorithm standardDigest) {
        this.algorithmName = algorithmName;
        this.standardDigest = standardDigest;
    }

    /**
     * The key algorithm name, e.g. "RSA".
     */
    public String getAlgorithmName() {
        return algorithmName;
    }

    /**
     * The name of the standard signature of this algorithm, e.g. "SHA1withDSA".
     */
    public String getStandardSignatureName() {
        // The digest name comes first, then "with", then the key algorithm name, which is the form
        // of JCA signature algorithm names.
        return standardDigest.getAlgorithmNameForSignature() + "with" + algorithmName;
    }
}
