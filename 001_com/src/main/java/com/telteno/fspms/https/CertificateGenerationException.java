/*
 * Checked exception for failed certificate generation, keeping the message and cause.
 */
package com.telteno.fspms.https;

public class CertificateGenerationException extends Exception {
    public CertificateGenerationException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
