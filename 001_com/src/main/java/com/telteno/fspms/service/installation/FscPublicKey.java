/*
 * Decodes a DSA public key once, when the class is initialized, from the resource fs.pub, and
 * exposes it as KEY. A decoding failure is rethrown unchecked, so the class then fails to
 * initialize.
 */
package com.telteno.fspms.service.installation;

import com.telteno.common.security.SecurityUtils;
import com.telteno.common.security.SignatureAlgorithm;
import com.telteno.common.util.ResourceUtils;

import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;

final class FscPublicKey {
  static final PublicKey KEY;

  static {
    try {
      KEY = SecurityUtils.decodePublicKey(SignatureAlgorithm.DSA, ResourceUtils.getResourceAsBytes("fs.pub"));
    } catch (InvalidKeySpecException ex) {
      throw new RuntimeException(ex);
    }
  }

  private FscPublicKey() {
  }
}
