/*
 * Encodes bytes as one line of padded Base64; for example, three bytes give four chars.
 */
package com.telteno.common.util;

import java.util.Base64;

/**
 * Standard Base64 (RFC 4648) with padding.
 */
public final class Base64Encoder {

    private Base64Encoder() {
    }

    public static String encodeToBase64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
