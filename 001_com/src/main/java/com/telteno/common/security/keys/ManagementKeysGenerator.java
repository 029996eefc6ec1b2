package com.telteno.common.security.keys;

import java.security.KeyPair;

/**
 * Creates the key pairs that sign policies and packages for managed hosts.
 */
public interface ManagementKeysGenerator {

    KeyPair generateKeyPair();
}
