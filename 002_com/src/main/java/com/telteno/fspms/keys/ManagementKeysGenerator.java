/*
 * Declares one operation, which produces a fresh public and private key pair.
 */
package com.telteno.fspms.keys;

import java.security.KeyPair;

public interface ManagementKeysGenerator {

    KeyPair generateKeyPair();

}
