package com.telteno.fspm.policy.file;

/**
 * The values of a downloaded policy file together with its signature.
 */
public class PolicyFileCollector extends PolicyValuesCollector {

    private String signature;

    /**
     * The Base64 signature of the policy file body, null when the file has no signature block.
     */
    public String getSignature() {
        return signature;
    }

    /**
     * Package-private, so only this package sets it; it stays null until set.
     */
    void setSignature(String signature) {
        this.signature = signature;
    }
}
