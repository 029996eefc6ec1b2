/*
 * Unchecked wrapper for enrollment failures that reuses its cause's message.
 */
package com.telteno.fspms.proxy.certificate;

public class CertificateEnrollmentException extends RuntimeException {
	CertificateEnrollmentException(Throwable cause) {
		// The cause must be non-null, because its message is read here.
		super(cause.getMessage(), cause);
	}
}
