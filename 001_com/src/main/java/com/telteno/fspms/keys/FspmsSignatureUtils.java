/*
 * Builds a DSA Signature object ready for signing with the management private key that applies to
 * a given domain; callers then feed data through update and finish with sign.
 */
package com.telteno.fspms.keys;

import com.telteno.common.security.SecurityUtils;
import com.telteno.common.security.SignatureAlgorithm;
import com.telteno.fspms.api.keys.ManagementKeys;
import com.telteno.fspms.auth.AuthUtils;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.Signature;

public abstract class FspmsSignatureUtils {

    public static Signature createFspmsSigner(ManagementKeys managementKeys, long domainId) {
        // The key lookup and signer setup run inside AuthUtils.getAsSystemUser, and the signer
        // built there is what that call returns.
        return AuthUtils.getAsSystemUser(() -> {
            try {
                PrivateKey privateKey = managementKeys.getPrivateKey(domainId);
                Signature signer = SecurityUtils
                        .getStandardSignature(SignatureAlgorithm.DSA);
                // initSign has to happen before any update or sign call, which is why the signer
                // is handed back already initialised.
                signer.initSign(privateKey);
                return signer;
            } catch (InvalidKeyException e) {
                throw new RuntimeException(e);
            }
        });
    }

}
