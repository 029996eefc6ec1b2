/*
 * Turns Base64 text into bytes, reporting null or malformed input as the checked
 * Base64FormatException instead of the library's IllegalArgumentException.
 */
package com.telteno.common.util;

import java.util.Base64;

/**
 * Decodes standard Base64 (RFC 4648); line breaks and other whitespace are ignored.
 */
public final class Base64Decoder {

    private Base64Decoder() {
    }

    public static byte[] decodeFromBase64(String base64) throws Base64FormatException {
        if (base64 == null) {
            throw new Base64FormatException("No Base64 data");
        }
        try {
            // The MIME decoder skips chars outside the Base64 alphabet, so wrapped lines decode.
            return Base64.getMimeDecoder().decode(base64.trim());
        } catch (IllegalArgumentException e) {
            throw new Base64FormatException("Invalid Base64 data: " + e.getMessage(), e);
        }
    }
}
