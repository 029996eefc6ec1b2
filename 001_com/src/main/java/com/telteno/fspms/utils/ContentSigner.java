/*
 * Signs byte content and reports whether the key pair has changed from an expected id.
 */
package com.telteno.fspms.utils;

public interface ContentSigner {

    byte[] sign(byte[] file);

    boolean hasKeyPairChanged(long expectedKeyPairId);
}
