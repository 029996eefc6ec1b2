/*
 * Decodes a DSA public key once, at class initialization, from the classpath resource fs.pub. A
 * bad key spec makes class initialization fail with that RuntimeException.
 */
package com.telteno.fspms.installation;

import com.telteno.common.security.SecurityUtils;
import com.telteno.common.util.ResourceUtils;

import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;

final class FscPublicKey {

	static final PublicKey KEY;

	static {
		try {
			KEY = SecurityUtils.decodePublicKey(SecurityUtils.SignatureAlgorithm.DSA, ResourceUtils.getResourceAsBytes("fs.pub"));
		} catch (InvalidKeySpecException ex) {
			throw new RuntimeException(ex);
		}
	}

	private FscPublicKey() {
	}
}
